/*
 * Records a star from the local player to player to by POSTing both ids as multipart form fields
 * to the server. The reply is read whole as text. The call counts as done only if the reply
 * contains <result>1</result>; any other body is thrown as an exception. Nothing is returned or
 * posted to a handler.
 */
package com.selmetec.MemoryTestPro.http;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class GiveStarTask extends BaseTask {
	private String to;

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	protected void onRun() throws Throwable {
		// With no target, onRun returns without contacting the server.
		if (to == null || "".equals(to)) {
			return;
		}
		
		Settings settings = (Settings) this.getSettings();
		PlayerTableItem player = settings.getPlayer();
		if (player == null) {
			// Reloads settings when no player has been read yet, so from can be filled.
			settings.loadSettings(app.getApplicationContext());
			player = settings.getPlayer();
		}

		HttpClient httpclient = this.getHttpClient();
		HttpPost httppost = new HttpPost("http://memory-server.example/memory_givestar");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("from", new StringBody(player.getPlayerId()));
		entity.addPart("to", new StringBody(to));

		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity responseEntity = response.getEntity();

		InputStreamReader stream = new InputStreamReader(
				responseEntity.getContent(), "UTF-8");
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[1024];
		int len;
		while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
			builder.append(buffer, 0, len);
		}
		String responseXML = builder.toString();
		// Releases the response content once its text has been copied.
		responseEntity.consumeContent();

		// Any reply without a result of 1, including an error page, fails the task with the reply
		// text.
		if (!responseXML.contains("<result>1</result>")) {
			throw new Exception(responseXML);
		}
	}
}
