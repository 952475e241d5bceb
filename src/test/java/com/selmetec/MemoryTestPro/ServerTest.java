/*
 * Runs the app's HTTP tasks against a server started by the test and checks what they store, then
 * parses XML replies with the app's handlers. run gives each task a main-looper handler, queues it
 * on the app and waits for the first message; what is 5000 where the call worked and 5001 where
 * the server refused it or was stopped. The sync test plays two devices in turn: alice registers
 * and uploads, then cleared settings and local scores are filled again from the server, and star
 * giving is checked.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.data.ScoreTableItem;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Scores;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.http.CanGiveStarTask;
import com.selmetec.MemoryTestPro.http.GiveStarTask;
import com.selmetec.MemoryTestPro.http.PlayerInfoXMLHandler;
import com.selmetec.MemoryTestPro.http.ScoreInfoXMLHandler;
import com.selmetec.MemoryTestPro.http.SyncPlayerInfoTask;
import com.selmetec.MemoryTestPro.http.SyncScoreDataTask;
import com.selmetec.MemoryTestPro.http.SyncTopPlayersTask;
import com.selmetec.MemoryTestPro.http.UploadMyScoreTask;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/** The server tasks against the game server stand-in, and the parsing of its answers. */
public class ServerTest extends AppTestCase {

	/** Queues the task on the app and returns the message its handler got. */
	private Message run(BaseTask task) throws Exception {
		// The one-element array lets the anonymous handler hand back its message; Message.obtain
		// copies it because the looper recycles the original after handleMessage returns.
		final Message[] got = { null };
		task.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		});
		((MemoryTestProApp) activity.getApplication()).addTask(task);
		waitFor(() -> got[0] != null);
		return got[0];
	}

	private int count(android.net.Uri uri, String where, String arg) {
		// Counts rows matching a one-argument selection and closes the cursor before returning.
		Cursor c = activity.getContentResolver().query(uri, null, where, new String[] { arg }, "_id");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void j23_tasksSyncWithServerAndReport5000Or5001() throws Exception {
		startServer();
		startApp();
		Settings settings = (Settings) MemoryTestProApp.settings();
		settings.getPlayer().setName("alice");
		settings.getPlayer().setScore(300);
		ContentValues v = new ContentValues();
		v.put(Scores.PLAYER_ID, settings.getDeviceId());
		// 86400000 ms is one day after the epoch; the same value must come back after the round
		// trip.
		v.put(Scores.DATE, 86400000L);
		v.put(Scores.SCORE, 120);
		activity.getContentResolver().insert(Scores.EXTERNAL_CONTENT_URI, v);
		// Player sync registers the device.
		assertEquals(5000, run(new SyncPlayerInfoTask()).what);
		assertTrue(settings.isRegistered());
		assertEquals(5000, run(new UploadMyScoreTask()).what);
		String alice = settings.getDeviceId();
		// another device: fresh settings and no local scores
		activity.getSharedPreferences("settings", 0).edit().clear().commit();
		settings.loadSettings(activity);
		activity.getContentResolver().delete(Scores.EXTERNAL_CONTENT_URI, null, null);
		// Top players brings alice back into the local Players table with score 300.
		assertEquals(5000, run(new SyncTopPlayersTask()).what);
		assertEquals(1, count(Players.EXTERNAL_CONTENT_URI, "player_id=? AND score=300", alice));
		SyncScoreDataTask scores = new SyncScoreDataTask();
		scores.setPlayerId(alice);
		assertEquals(5000, run(scores).what);
		assertEquals(1, count(Scores.EXTERNAL_CONTENT_URI, "player_id=? AND score=120 AND date=86400000", alice));
		CanGiveStarTask can = new CanGiveStarTask();
		can.setTo(alice);
		// CanGiveStarTask answers in obj: TRUE before any star, FALSE once one was given, with
		// what still 5000.
		assertEquals(Boolean.TRUE, run(can).obj);
		GiveStarTask give = new GiveStarTask();
		give.setTo(alice);
		assertEquals(5000, run(give).what);
		can = new CanGiveStarTask();
		can.setTo(alice);
		Message answer = run(can);
		assertEquals(5000, answer.what);
		assertEquals(Boolean.FALSE, answer.obj);
		// the server refuses a second star
		give = new GiveStarTask();
		give.setTo(alice);
		assertEquals(5001, run(give).what);
		// With the server stopped the upload reports 5001.
		server.stop();
		assertEquals(5001, run(new UploadMyScoreTask()).what);
	}

	private static void parse(ContentHandler handler, String xml) throws Exception {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	/** A number that does not parse is left unset and the rest is kept; text split at entities stays whole. */
	@Test
	public void xmlHandlersSkipBadNumbersAndKeepEscapedText() throws Exception {
		// "lots", "soon" and "x" leave score, regdate and country at 0 while stars keeps 2. The
		// text split at &amp; and &apos; joins into "a&b" and "O'BRIEN", and the second player
		// keeps score 7.
		PlayerInfoXMLHandler players = new PlayerInfoXMLHandler();
		parse(players, "<players><player><playerId>a&amp;b</playerId><name>O&apos;Brien</name><score>lots</score>"
				+ "<stars>2</stars><regdate>soon</regdate><countryCode>x</countryCode></player>"
				+ "<player><playerId>c</playerId><score>7</score></player></players>");
		List<PlayerTableItem> p = players.getPlayers();
		assertEquals(2, p.size());
		// white space before the first player, as a pretty-printed reply has
		PlayerInfoXMLHandler spaced = new PlayerInfoXMLHandler();
		parse(spaced, "<players>\n  <player>\n    <name>ann</name>\n  </player>\n</players>");
		assertEquals("ANN", spaced.getPlayers().get(0).getName());
		assertEquals("a&b", p.get(0).getPlayerId());
		assertEquals("O'BRIEN", p.get(0).getName());
		assertEquals(0, p.get(0).getScore().intValue());
		assertEquals(2, p.get(0).getStars().intValue());
		assertEquals(0L, p.get(0).getRegdate().longValue());
		assertEquals(0, p.get(0).getCountry().intValue());
		assertEquals(7, p.get(1).getScore().intValue());
		ScoreInfoXMLHandler scores = new ScoreInfoXMLHandler();
		parse(scores, "<scores><score><playerId>a</playerId><score>1x</score><date>5</date></score>"
				+ "<score><playerId>b</playerId><score>9</score><date>today</date></score></scores>");
		List<ScoreTableItem> s = scores.getScores();
		assertEquals(2, s.size());
		// In scores a bad number stays null rather than 0: "1x" gives a null score while date 5 is
		// kept, and "today" gives a null date.
		assertNull(s.get(0).score);
		assertEquals(Long.valueOf(5), s.get(0).date);
		assertEquals("b", s.get(1).playerId);
		assertEquals(Integer.valueOf(9), s.get(1).score);
		assertNull(s.get(1).date);
	}
}
