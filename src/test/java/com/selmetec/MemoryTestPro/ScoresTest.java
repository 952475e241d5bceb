/*
 * Drives the account screen, the score board tables and the player details against a local HTTP
 * server from startServer, with background work running on the app's single task queue.
 * secondDevice wipes the settings and provider rows, so data registered earlier has to come back
 * from the server. Helpers queue marker or gate tasks on that queue to wait for background work or
 * hold it back. Rows are read by binding views through the list adapter, and reflection on private
 * fields forces the sync time back or shows pending downloads.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.agilefusion.game.data.BannerImagesStore;
import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Scores;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.http.GiveStarTask;
import com.selmetec.MemoryTestPro.widgets.AsyncImageView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The account screen, the score board, its tables and the player details, against the game server stand-in. */
public class ScoresTest extends AppTestCase {

	/**
	 * One day in milliseconds, used to build distinct score dates.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static Settings settings() {
		return (Settings) MemoryTestProApp.settings();
	}

	private MemoryTestProApp app() {
		return (MemoryTestProApp) activity.getApplication();
	}

	/** Waits until the tasks queued so far have run: the app runs them one at a time, in order. */
	private void drain() throws Exception {
		// The marker is queued after everything already waiting, so once it has run, so has the
		// earlier work.
		final boolean[] ran = queueMark();
		waitFor(() -> ran[0]);
	}

	/** Queues a task that only marks that it ran. */
	private boolean[] queueMark() {
		final boolean[] ran = { false };
		app().addTask(new BaseTask() {
			protected void onRun() {
				ran[0] = true;
			}
		});
		return ran;
	}

	/** Holds the app's tasks back until the latch is counted down. */
	private CountDownLatch holdTasks() {
		final CountDownLatch gate = new CountDownLatch(1);
		app().addTask(new BaseTask() {
			protected void onRun() throws Throwable {
				// Blocks the task thread, so every task queued later waits until the test counts
				// the latch down.
				gate.await();
			}
		});
		return gate;
	}

	private String serverGet(String url) throws Exception {
		// Uses the app's own HTTP client, so the request goes wherever the app's requests go.
		return EntityUtils.toString(app().getHttpClient().execute(new HttpGet(url)).getEntity());
	}

	private String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ListView list() {
		return (ListView) screen().findViewById(R.id.values);
	}

	/** Row i of the list on the screen, bound by its adapter. */
	private View row(int i) {
		// Passes no view to reuse, so each call binds a fresh row, and binding may queue work such
		// as avatar downloads.
		return list().getAdapter().getView(i, null, list());
	}

	private String rowText(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private int count(Uri uri, String where) {
		// where is raw SQL with no arguments; the cursor is closed even when counting fails.
		Cursor c = activity.getContentResolver().query(uri, null, where, null, "_id");
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private int stars(String playerId) {
		Cursor c = activity.getContentResolver().query(Players.EXTERNAL_CONTENT_URI, null, "player_id=?",
				new String[] { playerId }, "_id");
		// Expects the player row to exist; the moveToFirst result is not checked.
		c.moveToFirst();
		int stars = c.getInt(c.getColumnIndex(Players.STARS));
		c.close();
		return stars;
	}

	private void insertPlayer(String name, int score, int stars, int country) {
		ContentValues v = new ContentValues();
		v.put(Players.EXTERNAL_ID, name);
		v.put(Players.NAME, name);
		v.put(Players.LOCATION, "Town");
		v.put(Players.SCORE, score);
		v.put(Players.STARS, stars);
		v.put(Players.COUNTRY, country);
		activity.getContentResolver().insert(Players.EXTERNAL_CONTENT_URI, v);
	}

	/** A day's total as a won game stores it. */
	private void storeMyScore(long date, int score) {
		ContentValues v = new ContentValues();
		v.put(Scores.PLAYER_ID, settings().getDeviceId());
		v.put(Scores.DATE, date);
		v.put(Scores.SCORE, score);
		activity.getContentResolver().insert(Scores.EXTERNAL_CONTENT_URI, v);
	}

	/** Picks an avatar on the account screen: the picker returns a bitmap. */
	private Bitmap pickAvatar() {
		click(R.id.avatar);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Bitmap b = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", b));
		idle();
		return b;
	}

	private void fillAccount(String name, String city, int country) {
		// The option rows are read by position: name, then city, then the country spinner by
		// index.
		ViewGroup rows = (ViewGroup) screen().findViewById(R.id.inner_options);
		((EditText) rows.getChildAt(0).findViewById(R.id.value)).setText(name);
		((EditText) rows.getChildAt(1).findViewById(R.id.value)).setText(city);
		((Spinner) rows.getChildAt(2).findViewById(R.id.value)).setSelection(country);
		idle();
	}

	/** Registers from home through the account screen, with an avatar; returns home. */
	private String register(String name, int score) throws Exception {
		// The score is set before registering, so the new account carries it.
		settings().getPlayer().setScore(score);
		click(R.id.account);
		fillAccount(name, "Paris", 5);
		click(R.id.done);
		// Registration is done once settings say so and the button label has changed to Done.
		waitFor(() -> settings().isRegistered() && "Done".equals(text(R.id.done)));
		pickAvatar();
		// The avatar has been uploaded once the player's image URL points to a .png.
		waitFor(() -> settings().getPlayer().getImageUrl().endsWith(".png"));
		drain();
		click(R.id.cancel);
		// The device id is the id the registered player is stored under.
		return settings().getDeviceId();
	}

	/** Another device: the activity closes, the local data goes and fresh settings make a new device id. */
	private void secondDevice() throws Exception {
		drain();
		controller.pause().stop().destroy();
		// Clearing the stored settings and reloading them gives the new device id.
		activity.getSharedPreferences("settings", 0).edit().clear().commit();
		settings().loadSettings(activity.getApplication());
		activity.getContentResolver().delete(Players.EXTERNAL_CONTENT_URI, null, null);
		activity.getContentResolver().delete(Scores.EXTERNAL_CONTENT_URI, null, null);
		startApp();
	}

	private void openTable(int button, int rows) throws Exception {
		click(R.id.scoreBoard);
		click(button);
		// The table loads behind a wait dialog, so the test waits for it to close before counting
		// rows.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(rows, list().getAdapter().getCount());
	}

	@Test
	public void j12_scoreBoardSyncsTopPlayersAndOpensTables() throws Exception {
		startServer();
		startApp();
		register("alice", 300);
		secondDevice();
		click(R.id.scoreBoard);
		// Synced names are stored in upper case.
		waitFor(() -> count(Players.EXTERNAL_CONTENT_URI, "player_name='ALICE'") == 1);
		int[] buttons = { R.id.national, R.id.international, R.id.topstars, R.id.mine };
		String[] headers = { "National Highscores", "International Highscores", "Top Stars", "PLAYER'S HIGHSCORES" };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(headers[i], text(R.id.header));
			back();
		}
		// later shows sync again only once 7 minutes have passed since the board was made
		activity.getContentResolver().delete(Players.EXTERNAL_CONTENT_URI, null, null);
		back();
		click(R.id.scoreBoard);
		drain();
		// Reopening within seven minutes does not sync, so the table stays empty.
		assertEquals(0, count(Players.EXTERNAL_CONTENT_URI, null));
		Field views = MemoryTestPro.class.getDeclaredField("views");
		views.setAccessible(true);
		// The views array is keyed by view constant; this fetches the board view to set its last
		// sync time back.
		Object board = ((SparseArray<?>) views.get(activity)).get(MemoryTestPro.HIGHSCORE_MAIN_VIEW);
		Field last = board.getClass().getDeclaredField("lastSyncTime");
		last.setAccessible(true);
		// Setting the time seven minutes back lets the next opening sync again.
		last.setLong(board, System.currentTimeMillis() - 7 * 60 * 1000);
		back();
		click(R.id.scoreBoard);
		waitFor(() -> count(Players.EXTERNAL_CONTENT_URI, "player_name='ALICE'") == 1);
	}

	@Test
	public void j13_internationalTableShowsBestTenWithAvatars() throws Exception {
		startServer();
		startApp();
		register("alice", 700);
		final String url = settings().getPlayer().getImageUrl();
		secondDevice();
		click(R.id.scoreBoard);
		waitFor(() -> count(Players.EXTERNAL_CONTENT_URI, "player_name='ALICE'") == 1);
		back();
		// Twelve local players scoring 0 to 110 plus the synced one make 13, and the table shows
		// only the best 10.
		for (int i = 0; i <= 11; i++)
			insertPlayer("p" + i, 10 * i, 0, 1);
		openTable(R.id.international, 10);
		assertEquals("ALICE", rowText(0, R.id.name));
		assertEquals("paris", rowText(0, R.id.location));
		assertEquals("700", rowText(0, R.id.rating));
		// The top row shows a crown in place of its index.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.crown).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.index).getVisibility());
		assertEquals("P11", rowText(1, R.id.name));
		assertEquals("110", rowText(1, R.id.rating));
		assertEquals("2", rowText(1, R.id.index));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.index).getVisibility());
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.crown).getVisibility());
		// After 700, the scores 110 down to 30 fill rows 1 to 9, so P3 is last.
		assertEquals("P3", rowText(9, R.id.name));
		// the avatar comes from the server into the image store and then shows on the row
		waitFor(() -> ((ImageView) row(0).findViewById(R.id.icon)).getDrawable() != ((ImageView) row(1)
				.findViewById(R.id.icon)).getDrawable() && BannerImagesStore.getInstance().contains(Integer.toHexString(url.hashCode())));
	}

	/** Avatar downloads that both end before the table hears of either free both their URLs. */
	@Test
	public void avatarDownloadsEndingTogetherFreeTheirUrls() throws Exception {
		startServer();
		startApp();
		insertPlayer("ann", 50, 0, 1);
		insertPlayer("bob", 40, 0, 1);
		for (String name : new String[] { "ann", "bob" }) {
			ContentValues v = new ContentValues();
			// Neither URL is served, so both downloads end without an image.
			v.put(Players.IMAGE_URL, "http://scores.example/" + name + ".png"); // not on the server
			activity.getContentResolver().update(Players.EXTERNAL_CONTENT_URI, v, "player_id=?", new String[] { name });
		}
		// Holds the queue so the downloads queued when the rows are bound cannot start yet.
		CountDownLatch gate = holdTasks();
		openTable(R.id.international, 2);
		assertEquals("ANN", rowText(0, R.id.name)); // binding the rows queues both downloads
		assertEquals("BOB", rowText(1, R.id.name));
		gate.countDown();
		boolean[] ran = queueMark(); // both downloads end before the screen hears of either
		// Sleeps instead of idling, so the main looper does not handle either download's result
		// until both have ended.
		while (!ran[0])
			Thread.sleep(10);
		idle();
		Field loading = list().getAdapter().getClass().getDeclaredField("loadingUrls");
		loading.setAccessible(true);
		// An empty set shows that both URLs were released.
		assertEquals("[]", loading.get(list().getAdapter()).toString());
	}

	@Test
	public void j14_nationalTableShowsMyCountryOnly() throws Exception {
		startServer();
		startApp();
		int mine = settings().getPlayer().getCountry();
		insertPlayer("ann", 50, 0, mine);
		insertPlayer("bob", 90, 0, mine + 1);
		insertPlayer("cid", 70, 0, mine);
		insertPlayer("dan", 0, 0, mine);
		// bob is in another country, and dan's score of 0 keeps him out as well, leaving two rows.
		openTable(R.id.national, 2);
		// Rows are ordered by score, highest first.
		assertEquals("CID", rowText(0, R.id.name));
		assertEquals("ANN", rowText(1, R.id.name));
		assertEquals("50", rowText(1, R.id.rating));
	}

	@Test
	public void j15_topStarsTableShowsMostStarsFirst() throws Exception {
		startServer();
		startApp();
		insertPlayer("ann", 50, 2, 1);
		insertPlayer("bob", 10, 5, 2);
		insertPlayer("cid", 90, 0, 1);
		// cid has no stars and is left out; the others are ordered by stars, highest first.
		openTable(R.id.topstars, 2);
		assertEquals("BOB", rowText(0, R.id.name));
		assertEquals("5", rowText(0, R.id.stars));
		assertEquals("ANN", rowText(1, R.id.name));
		assertEquals("2", rowText(1, R.id.stars));
	}

	@Test
	public void j16_playerDetailsSyncScoresAndTakeAStar() throws Exception {
		startServer();
		startApp();
		// Scores stored under this device's id before registering, so registration sends them to
		// the server.
		storeMyScore(1000 * DAY, 120);
		storeMyScore(1001 * DAY, 80);
		final String alice = register("alice", 700);
		final String url = settings().getPlayer().getImageUrl();
		secondDevice();
		openTable(R.id.international, 1);
		list().performItemClick(row(0), 0, 0);
		idle();
		assertEquals("ALICE'S HIGHSCORES", text(R.id.header));
		assertEquals("ALICE", text(R.id.name));
		assertEquals("paris", text(R.id.location));
		// The rating field shows the player's stars.
		assertEquals("0", text(R.id.rating));
		// her daily scores are not here yet: they come from the server, latest first
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("80", rowText(0, R.id.score));
		assertEquals("120", rowText(1, R.id.score));
		// The synced scores are stored locally under that player's id.
		assertEquals(2, count(Scores.EXTERNAL_CONTENT_URI, "player_id='" + alice + "'"));
		final AsyncImageView icon = (AsyncImageView) screen().findViewById(R.id.icon);
		assertEquals(url, icon.getImageUrl());
		waitFor(() -> BannerImagesStore.getInstance().contains(Integer.toHexString(url.hashCode())));
		waitFor(() -> shown(R.id.givestar));
		click(R.id.givestar);
		waitFor(() -> "1".equals(text(R.id.rating)));
		assertEquals(1, stars(alice));
		assertFalse(shown(R.id.givestar));
		// The star also reaches the server's top players list.
		assertTrue(serverGet("http://scores.example/memory_topplayers?countryCode=5").contains("<stars>1</stars>"));
	}

	/** A star the server refuses (given already) leaves the count as it was and brings the button back. */
	@Test
	public void refusedStarBringsGiveStarButtonBack() throws Exception {
		startServer();
		startApp();
		insertPlayer("zed", 40, 0, 1);
		openTable(R.id.international, 1);
		list().performItemClick(row(0), 0, 0);
		idle();
		// no daily scores anywhere: the details stop asking the server and close the wait dialog
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list().getAdapter().getCount());
		waitFor(() -> shown(R.id.givestar));
		// A star given directly first means the server refuses the one the button sends.
		GiveStarTask first = new GiveStarTask();
		first.setTo("zed");
		app().addTask(first);
		drain();
		// Held tasks let the test see the button hidden before the refused star comes back.
		CountDownLatch gate = holdTasks();
		click(R.id.givestar);
		assertFalse(shown(R.id.givestar));
		gate.countDown();
		waitFor(() -> shown(R.id.givestar));
		assertEquals("0", text(R.id.rating));
		assertEquals(0, stars("zed"));
	}

	/** Settings mend: the loaded player takes the device id, so "mine" finds the scores stored under it. */
	@Test
	public void mineShowsMyStoredDailyScores() throws Exception {
		startServer();
		startApp();
		storeMyScore(1000 * DAY, 120);
		storeMyScore(1001 * DAY, 80);
		click(R.id.scoreBoard);
		click(R.id.mine);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("80", rowText(0, R.id.score));
		// The player's own details offer no star button.
		assertFalse(shown(R.id.givestar));
	}

	@Test
	public void j17_accountRegistersSavesAndUploadsScores() throws Exception {
		startServer();
		// With the server down, registration fails, its dialog closes and the button stays
		// Register.
		server.stop(); // out of reach at first
		startApp();
		storeMyScore(1000 * DAY, 120);
		click(R.id.account);
		assertEquals("Register", text(R.id.done));
		fillAccount("o'brien", "Paris", 5);
		click(R.id.done);
		assertNotNull(ShadowDialog.getLatestDialog());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Register", text(R.id.done));
		assertFalse(settings().isRegistered());
		startServer();
		click(R.id.done);
		waitFor(() -> "Done".equals(text(R.id.done)));
		// A fresh Settings loaded from storage proves the account was saved, not only held in
		// memory.
		Settings saved = new Settings();
		saved.loadSettings(app());
		assertTrue(saved.isRegistered());
		// The name is saved in upper case and the city in lower case.
		assertEquals("O'BRIEN", saved.getPlayer().getName());
		assertEquals("paris", saved.getPlayer().getLocation());
		assertEquals(5, saved.getPlayer().getCountry().intValue());
		Bitmap b = pickAvatar();
		// The picked bitmap is shown on the avatar at once.
		assertSame(b, ((BitmapDrawable) ((ImageView) screen().findViewById(R.id.avatar)).getDrawable()).getBitmap());
		waitFor(() -> settings().getPlayer().getImageUrl().endsWith(".png"));
		// a registered player's done saves, syncs and leaves
		fillAccount("o'brien", "Rome", 5);
		click(R.id.done);
		assertNotNull(screen().findViewById(R.id.startGame));
		drain();
		String id = settings().getDeviceId();
		// The apostrophe comes back escaped as &apos; in the server's XML.
		assertTrue(serverGet("http://scores.example/memory_topplayers?countryCode=5").contains(
				"<name>O&apos;BRIEN</name><location>rome</location>"));
		// The day score stored before registering has been uploaded with its date.
		assertTrue(serverGet("http://scores.example/memory_sync_score?countryCode=5&playerId=" + id).contains(
				"<score>120</score><date>" + 1000 * DAY + "</date>"));
		// cancel leaves without saving
		click(R.id.account);
		fillAccount("bob", "Oslo", 7);
		click(R.id.cancel);
		assertNotNull(screen().findViewById(R.id.startGame));
		// Cancel leaves the saved name unchanged.
		assertEquals("O'BRIEN", settings().getPlayer().getName());
	}
}
