// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public abstract class AgileFusionSettings {

	private static final String PREFS_NAME = "settings";
	private static final String SOUND = "sound";
	private static final String MUSIC = "music";
	private static final String VIBRATION = "vibration";
	private static final String DEVICE_ID = "device_id";

	private final Object syncObj = new Object();
	private SharedPreferences prefs;
	private boolean soundEnabled = true;
	private boolean musicEnabled = true;
	private boolean vibrationEnabled = true;
	private String deviceId;

	public static boolean isAtleastEclair() {
		return Build.VERSION.SDK_INT >= 5;
	}

	/**
	 * The device id is made on the first load and saved at once.
	 */
	public void loadSettings(Context ctx) {
		synchronized (syncObj) {
			prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			soundEnabled = prefs.getBoolean(SOUND, true);
			musicEnabled = prefs.getBoolean(MUSIC, true);
			vibrationEnabled = prefs.getBoolean(VIBRATION, true);
			deviceId = prefs.getString(DEVICE_ID, null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				prefs.edit().putString(DEVICE_ID, deviceId).commit();
			}
			performGameSpecificLoadSettings(prefs);
		}
	}

	public void saveSettings() {
		synchronized (syncObj) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SOUND, soundEnabled);
			editor.putBoolean(MUSIC, musicEnabled);
			editor.putBoolean(VIBRATION, vibrationEnabled);
			editor.putString(DEVICE_ID, deviceId);
			performGameSpecificSaveSettings(editor);
			editor.commit();
		}
	}

	protected abstract void performGameSpecificLoadSettings(SharedPreferences settings);

	protected abstract void performGameSpecificSaveSettings(SharedPreferences.Editor editor);

	protected Object getSyncObj() {
		return syncObj;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isMusicEnabled() {
		return musicEnabled;
	}

	public void setMusicEnabled(boolean musicEnabled) {
		this.musicEnabled = musicEnabled;
	}

	public boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public void setVibrationEnabled(boolean vibrationEnabled) {
		this.vibrationEnabled = vibrationEnabled;
	}
}
