/*
 * Downloads the score list for the stored player's country, optionally narrowed to one player id,
 * and mirrors it into the local scores table through the content resolver. onRun builds the GET
 * URL and reads the whole body as UTF-8 text. It passes the body to parseResponse only when the
 * body contains a scores element. parseResponse parses it with a SAX handler and upserts each
 * score from another player, keyed on date plus player id. It also tracks the oldest received
 * date, which then anchors the pruning of old rows.
 */
package com.selmetec.MemoryTestPro.http;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.data.ScoreTableItem;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SyncScoreDataTask extends BaseTask {
	
	private static final String TAG = SyncScoreDataTask.class.getSimpleName();
	
	/**
	 * Optional filter sent as the playerId query parameter; when it is null, the request carries
	 * only the country code.
	 */
	private String playerId;

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	
	public String getPlayerId() {
		return playerId;
	}
	
	@Override
	protected void onRun() throws Throwable {
		if (app != null){
			Settings s = (Settings)getSettings();
			
			// Settings may not be loaded yet in this process, so a missing player triggers a load
			// from the application context and a second read.
			PlayerTableItem pi = s.getPlayer();
			if(pi == null) {
				s.loadSettings(app.getApplicationContext());
				pi = s.getPlayer();
			}

			
			HttpClient httpclient = getHttpClient();
			String url = "http://scores.example/memory_sync_score";
			url += "?countryCode=" + pi.getCountry();
			
			if (playerId != null){
				url += "&playerId=" + playerId;
			}
			
			
			HttpGet httpget = new HttpGet(url);

			HttpResponse resp = httpclient.execute(httpget);
			final HttpEntity entity = resp.getEntity();
			InputStreamReader r = new InputStreamReader(entity.getContent(), "UTF-8");
			StringBuilder b = new StringBuilder();
			char[] buff = new char[1024];
			int len;
			
			// Reads in 1024-char chunks until read returns -1, appending only the len characters
			// actually filled on each pass.
			while ((len =  r.read(buff, 0, buff.length)) != -1){
				b.append(buff, 0, len);
			}
			
			String response = b.toString();
			
			// A body without a scores element is not parsed, but the entity is still consumed
			// afterwards.
			if (response.contains("<scores>")){
				parseResponse(response);
			}
			entity.consumeContent();
		}
	}
	
	protected void parseResponse(String xml){
		try{
			ScoreInfoXMLHandler h = new ScoreInfoXMLHandler ();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(h);
			reader.parse(new InputSource(new StringReader(xml)));
			Settings s = (Settings)getSettings();
			List<ScoreTableItem> scores = h.getScores();
			// -1 means no score has been stored yet; after the loop it holds the smallest date
			// among the stored scores.
			Long date = -1L;
			
			String myPlayerId = s.getDeviceId();
			
			
			if (scores != null && scores.size() > 0){
				
				Log.v(TAG, "received scores: " + scores.size());
				
				for (int i = 0; i < scores.size(); i++){
					ScoreTableItem score = scores.get(i);
					// A score without a player id cannot be keyed for the upsert, so it is skipped
					// and does not count toward the oldest date.
					if (score.playerId == null || "".equals(score.playerId)) {
						continue;
					}

					// Scores carrying this device's own id are skipped, so server copies never
					// overwrite the local rows of this player.
					if (score.playerId.equals(myPlayerId)){
						continue;
					}
					
					
					// Keeps the minimum. For example, dates 300, 100 and 200 set date to 300, then
					// 100, and it stays 100.
					if (date > score.date || date == -1){
						date = score.date;
					}
					
					
					ContentValues p = new ContentValues();
					p.put("date", score.date);
					p.put("score", score.score);
					p.put("player_id", score.playerId);

					Uri u = DBStore.Data.Scores.EXTERNAL_CONTENT_URI;
					
					// Upsert: rows with the same date and player id are updated, and when none
					// changed a new row is inserted. The date is written into the clause as a
					// number, while the player id is bound as an argument.
					int rows = app.getContentResolver().update(u, p, "date" + "=" + score.date + " AND player_id=?", new String[] { score.playerId });
			        if (rows <= 0) {
			        	app.getContentResolver().insert(u, p);
			        }
				}
			}
			
			// Pruning runs only if at least one score was stored, because its cutoffs are measured
			// from the oldest received date rather than from now.
			if (date != -1){
				// relative to the oldest received score: drop other players' scores older than 5 days
				// and own scores older than 2 months
				
				Uri u = DBStore.Data.Scores.EXTERNAL_CONTENT_URI;
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(date));
				// With oldest received time T, other players' rows dated at or before T minus 5
				// days are deleted. This device's rows at or before T minus 2 months are deleted.
				cal.add(Calendar.DAY_OF_MONTH, -5);
				app.getContentResolver().delete(u, "player_id" + " != '" + s.getDeviceId() + "' AND " + "date" + " <= " + cal.getTime().getTime(), null);
				cal.setTime(new Date(date));
				cal.add(Calendar.MONTH, -2);
				app.getContentResolver().delete(u, "player_id" + " == '" + s.getDeviceId() + "' AND " + "date" + " <= " + cal.getTime().getTime(), null);
			}
		} catch(Throwable e){
			// parseResponse declares no checked exceptions, so any parse or database failure
			// leaves as an unchecked exception wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}
