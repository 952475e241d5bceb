/*
 * Fetches the top players for the stored player's country and makes the local players table match
 * that list. onRun issues the GET and reads the body as UTF-8 text. When the body lacks a players
 * element, onRun logs it as an error; otherwise it passes it to parseResponse. parseResponse
 * upserts each received player by player id and collects their quoted ids, then deletes every
 * stored player not in that list. Parse and database errors are logged and swallowed, so they do
 * not propagate out of the task.
 */
package com.selmetec.MemoryTestPro.http;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SyncTopPlayersTask extends BaseTask{
	private static final String TAG = SyncTopPlayersTask.class.getSimpleName();
	
	@Override
	public void onRun() throws Throwable {
		Settings s = (Settings)getSettings();
		if (app != null){
			
			
			// Settings may not be loaded yet, so a missing player triggers a load from the
			// application context and a second read.
			PlayerTableItem pi = s.getPlayer();
			if(pi == null) {
				s.loadSettings(app.getApplicationContext());
				pi = s.getPlayer();
			}

			
			HttpClient httpclient = getHttpClient();
			String url = "http://scores.example/memory_topplayers";
			url += "?countryCode=" + pi.getCountry();
			HttpGet httpget = new HttpGet(url);

			HttpResponse resp = httpclient.execute(httpget);
			final HttpEntity entity = resp.getEntity();
			
			InputStreamReader r = new InputStreamReader(entity.getContent(), "UTF-8");
			StringBuilder b = new StringBuilder();
			char[] buff = new char[1024];
			int len;
			
			// Reads in 1024-char chunks until read returns -1, appending only the len characters
			// filled each time.
			while ((len =  r.read(buff, 0, buff.length)) != -1){
				b.append(buff, 0, len);
			}
			
			String response = b.toString();
			
			// A body without a players element is written to the error log and leaves the table
			// untouched.
			if (!response.contains("<players>")){
				Log.e(TAG, response);
			} else {
				parseResponse(response);
			}
			entity.consumeContent();
		}
	}
	
	protected void parseResponse(String xml){
		try{
			PlayerInfoXMLHandler h = new PlayerInfoXMLHandler();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(h);
			reader.parse(new InputSource(new StringReader(xml)));

			List<PlayerTableItem> players = h.getPlayers();
			
			// Comma-separated list of quoted player ids for the NOT IN clause below; it stays
			// empty when no player with an id arrives.
			String excludePlayers = "";
			if (players != null && players.size() > 0){
				for(int i = 0; i < players.size(); i++){
					PlayerTableItem p = players.get(i);
					if (p.getPlayerId() == null || "".equals(p.getPlayerId())){
						continue;
					}
					// A comma goes only between entries, so ids a and b give 'a','b'.
					if (!"".equals(excludePlayers)){
						excludePlayers += ",";
					}
					// This list is inlined into SQL rather than bound, so each id goes through
					// sqlEscapeString, which wraps it in single quotes and doubles inner quotes.
					excludePlayers += DatabaseUtils.sqlEscapeString(p.getPlayerId());
					

					
					ContentValues pp = new ContentValues();
					pp.put("country_code", p.getCountry());
					pp.put("score", p.getScore());
					pp.put("player_stars", p.getStars());
					pp.put("player_location", p.getLocation());
					pp.put("imageUrl", p.getImageUrl());
					pp.put("player_id", p.getPlayerId());
					pp.put("twitter", p.getTwitter());
					pp.put("player_name", p.getName());
					pp.put("regdate", p.getRegdate());
					

					Uri u = DBStore.Data.Players.EXTERNAL_CONTENT_URI;
					
					// Upsert keyed on player id: the row is updated if present, otherwise
					// inserted.
					int rows = app.getContentResolver().update(u, pp, "player_id" + "=?", new String[]{p.getPlayerId()});
			        if (rows <= 0) {
			        	app.getContentResolver().insert(u, pp);
			        }
				}
				
			}

			// With an empty id list nothing is deleted, so a response holding no usable players
			// leaves the stored players in place.
			if (!"".equals(excludePlayers)){
				// delete stored players that are not among the received top players
				
				Uri u = DBStore.Data.Players.EXTERNAL_CONTENT_URI;
				app.getContentResolver().delete(u, "player_id" + " NOT IN (" + excludePlayers + ")", null);
			}

		} catch (Throwable t){
			// Errors end here instead of propagating, so a failed parse does not fail the task.
			Log.e(TAG, "error in parse response", t);
		}
	}
}
