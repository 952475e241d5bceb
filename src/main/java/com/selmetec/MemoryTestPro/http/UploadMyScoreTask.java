/*
 * Uploads this device's stored scores to the score server in one multipart POST and checks the
 * reply. The device id is sent as playerId. Each score row read from the provider becomes a pair
 * of numbered parts: score0/date0, score1/date1, and so on. Any reply not containing a result
 * element of 1 is thrown as an Exception carrying the reply body.
 */
package com.selmetec.MemoryTestPro.http;

import android.database.Cursor;
import android.net.Uri;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UploadMyScoreTask extends BaseTask {
	@Override
	protected void onRun() throws Throwable {
		if (app != null){
			
			Settings s = (Settings)getSettings();
			
			HttpClient httpclient = getHttpClient();
			HttpPost httppost = new HttpPost("http://scores.example/memory_sync_score");
			
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("playerId", new StringBody(s.getDeviceId()));
			
			
			// i is the part index, so the numbering follows the cursor position.
			int i = 0;
			Uri u = DBStore.Data.Scores.EXTERNAL_CONTENT_URI;

			Cursor c = null;
			
			try{
		        // The provider appends DESC to a sort without a direction and caps score queries
		        // at 5 rows. So "date" becomes "date DESC", and at most the five newest own scores
		        // are sent, the newest as score0.
		        c = app.getContentResolver().query(u, null, "player_id=?", new String[] { s.getDeviceId() }, "date");
				c.moveToFirst();
				
				for(i = 0; i < c.getCount(); i++){
					// A position that cannot be reached is skipped, which leaves a gap in the part
					// numbering.
					if (!c.moveToPosition(i)){
						continue;
					}
					Integer score = c.getInt(c.getColumnIndex("score"));
					multipartEntity.addPart("score" + i, new StringBody(score.toString()));
					Long date = c.getLong(c.getColumnIndex("date"));
					multipartEntity.addPart("date" + i, new StringBody(date.toString()));
				}
			} finally{
				if (c != null){
					c.close();
				}
			}
			
			httppost.setEntity(multipartEntity);

			
			HttpResponse resp = httpclient.execute(httppost);
			final HttpEntity entity = resp.getEntity();
				
			InputStreamReader r = new InputStreamReader(entity.getContent(), "UTF-8");
			StringBuilder b = new StringBuilder();
			char[] buff = new char[1024];
			int len;
			
			while ((len =  r.read(buff, 0, buff.length)) != -1){
				b.append(buff, 0, len);
			}
			String result = b.toString();
			
			// The entity is consumed before the result check, so it is released even when the
			// check throws.
			entity.consumeContent();

			if (!result.contains("<result>1</result>")){
				throw new Exception(result);
			}
		}
	}
}
