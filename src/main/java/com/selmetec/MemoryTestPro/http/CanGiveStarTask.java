/*
 * Asks the server whether the local player may give a star to player to. Both ids are sent as
 * URL-encoded query parameters of a GET. The whole reply is read as text and checked only for a
 * result element. The answer is handed back through getMessage as message 5000 carrying a Boolean.
 */
package com.selmetec.MemoryTestPro.http;

import android.os.Message;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CanGiveStarTask extends BaseTask {
	private String to;
	/**
	 * Stays false unless the server answers 0, including when onRun returns early or throws.
	 */
	private boolean canGiveStar = false;

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	protected Message getMessage(int event) {
		Message msg = null;
		// Any other event, or no handler, yields null.
		if (event == 5000 && handler != null) {
			msg = handler.obtainMessage(5000, canGiveStar);
		}
		return msg;
	}

	@Override
	protected void onRun() throws Throwable {
		// An empty target sends no request, leaving canGiveStar false.
		if (to == null || "".equals(to)) {
			return;
		}
		
		Settings settings = (Settings) this.getSettings();
		PlayerTableItem player = settings.getPlayer();
		if (player == null) {
			// The player may be missing if settings were never loaded; loading them from the
			// application context fills it in.
			settings.loadSettings(app.getApplicationContext());
			player = settings.getPlayer();
		}

		HttpClient httpclient = this.getHttpClient();

		String url = "http://memory-server.example/memory_givestar";
		// Encoding keeps ids with spaces or & from breaking the query string.
		url += "?from=" + URLEncoder.encode(String.valueOf(player.getPlayerId()), "UTF-8");
		url += "&to=" + URLEncoder.encode(to, "UTF-8");

		HttpGet httpget = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();

		InputStreamReader stream = new InputStreamReader(
				entity.getContent(), "UTF-8");
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[1024];
		int len;
		while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
			builder.append(buffer, 0, len);
		}
		String responseXML = builder.toString();
		// Consuming the entity after reading lets the client release the connection.
		entity.consumeContent();

		// A reply of 1 clears the flag and 0 sets it; any other body is thrown as the exception
		// message.
		if (responseXML.contains("<result>1</result>")) {
			canGiveStar = false;
		} else if (responseXML.contains("<result>0</result>")) {
			canGiveStar = true;
		} else {
			throw new Exception(responseXML);
		}
	}
}
