/*
 * Uploads the local player's profile as a multipart POST, adding the player icon as a PNG part
 * when one is set. If the reply contains a <player> element, it is parsed with
 * PlayerInfoXMLHandler. When exactly one player comes back, that player becomes the local player,
 * registered is set, and settings are saved. Settings are loaded first if no player is held; if
 * there is still none, no request is made.
 */
package com.selmetec.MemoryTestPro.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SyncPlayerInfoTask extends BaseTask {
	private static final String TAG = SyncPlayerInfoTask.class.getSimpleName();

	@Override
	public void onRun() throws Throwable {
		Settings settings = (Settings) this.getSettings();
		PlayerTableItem player = settings.getPlayer();
		HttpClient httpclient = this.getHttpClient();
		HttpPost httppost = new HttpPost(
				"http://memory-server.example/memory_sync_player");

		if (player == null) {
			settings.loadSettings(app.getApplicationContext());
			player = settings.getPlayer();
		}

		if (player != null) {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("countryCode", new StringBody(player.getCountry().toString()));
			entity.addPart("score", new StringBody(player.getScore().toString()));
			entity.addPart("stars", new StringBody(player.getStars().toString()));
			entity.addPart("location", new StringBody(player.getLocation()));
			entity.addPart("twitter", new StringBody(player.getTwitter()));
			entity.addPart("name", new StringBody(player.getName()));
			// The id comes straight from getDeviceId(), the same value the settings load stores as
			// the player id.
			entity.addPart("playerId", new StringBody(settings.getDeviceId()));
			if (settings.getPlayerIcon() != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The icon is compressed into memory and sent as the part icon with the file name
				// icon.png.
				settings.getPlayerIcon().compress(Bitmap.CompressFormat.PNG, 90, stream);
				InputStreamBody imageStream = new InputStreamBody(
						new ByteArrayInputStream(stream.toByteArray()), "icon.png");
				entity.addPart("icon", imageStream);
			}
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
			// A reply without a player is only logged, so the task still ends without an
			// exception.
			if (!responseXML.contains("<player>")) {
				Log.e(TAG, responseXML);
			} else {
				parseResponse(responseXML);
			}
			responseEntity.consumeContent();
		}
	}

	/**
	 * Any parse failure is rethrown as a RuntimeException and so leaves onRun. A reply with zero
	 * or several players leaves the settings unchanged.
	 */
	protected void parseResponse(String xml) {
		try {
			PlayerInfoXMLHandler handler = new PlayerInfoXMLHandler();
			// Create a new XML parser (A SAX parser in this case)
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities from the server response
			try {
				// Parsers that lack these features throw a SAXException subclass, which is caught
				// so parsing still goes ahead.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
			}
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
			List<PlayerTableItem> players = handler.getPlayers();
			if (players != null && players.size() == 1) {
				Settings settings = (Settings) this.getSettings();
				// Replaces the in-memory player with the server's copy, including its id;
				// saveSettings then writes the profile out.
				settings.setPlayer(players.get(0));
				settings.setRegistered(true);
				settings.saveSettings();
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
