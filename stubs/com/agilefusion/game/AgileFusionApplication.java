// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.agilefusion.game.data.BannerImagesStore;
import com.agilefusion.game.engine.AgileFusionSettings;
import com.agilefusion.game.engine.SoundEngine;
import com.agilefusion.game.http.BaseTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public abstract class AgileFusionApplication extends Application {

	private static final String TAG = AgileFusionApplication.class.getSimpleName();

	private static AgileFusionApplication instance;
	private static AgileFusionSettings settings;

	/**
	 * One background thread: tasks run one at a time, in the order added.
	 */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor();

	private HttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		settings = createSettings();
		settings.loadSettings(this);
		BannerImagesStore.init(this);
		// The sound getters are protected, so the engine gets their values here.
		SoundEngine.getInstance().setSounds(getSFXResources(), getSFXVolume(), getBgMusicResId(), getMusicVolume());
	}

	protected abstract AgileFusionSettings createSettings();

	protected abstract String getAppGuid();

	public abstract String getUa();

	protected abstract int getBgMusicResId();

	protected abstract float getMusicVolume();

	protected abstract int[] getSFXResources();

	protected abstract float getSFXVolume();

	public static AgileFusionSettings settings() {
		return settings;
	}

	/**
	 * Analytics stand-in: only logs.
	 */
	public static void trackEvent(String category, String action) {
		Log.i(TAG, "event " + category + "/" + action);
	}

	public static void trackPage(String path) {
		Log.i(TAG, "page " + path);
	}

	/**
	 * Opens the store searching for the apps whose package starts as this one's does.
	 */
	public static void launchMoreGames() {
		String pkg = instance.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=" + Uri.encode(pkg.substring(0, Math.max(pkg.lastIndexOf('.'), 0)))));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}

	public void addTask(final BaseTask task) {
		tasks.execute(new Runnable() {
			@Override
			public void run() {
				task.run(AgileFusionApplication.this);
			}
		});
	}

	/**
	 * The one client. It speaks plain http only (the default TLS set-up clashes with the platform's
	 * own org.apache.http.conn.ssl classes) and takes its proxy from the http.proxyHost/http.proxyPort
	 * system properties, read for each request. Each request takes a new connection: the app drops an
	 * unread error body with consumeContent, which here releases the connection without draining it.
	 */
	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
			httpClient = HttpClientBuilder.create()
					.setConnectionManager(new PoolingHttpClientConnectionManager(schemes))
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
					.setUserAgent(getUa())
					.useSystemProperties()
					.build();
		}
		return httpClient;
	}
}
