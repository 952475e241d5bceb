/*
 * Adds the game's own choices to AgileFusionSettings: layout, picture set, wallpaper, registration
 * flag, the local player's profile, and an icon. The two perform overrides read and write these
 * values under fixed SharedPreferences keys, and the load builds a new player whose id is
 * getDeviceId(). Only the player field is guarded by getSyncObj(); the other fields are read and
 * written without locking. The icon is held in memory only.
 */
package com.selmetec.MemoryTestPro.engine;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.agilefusion.game.engine.AgileFusionSettings;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;

public class Settings extends AgileFusionSettings {
	public static final String LAYOUT = "layout";
	public static final String WALLPAPER = "wallpaper";
	public static final String SET = "set";
	public static final String REGISTERED = "registered";
	/**
	 * Null until a load or setPlayer, which is why the tasks reload settings when they find it
	 * null.
	 */
	private PlayerTableItem me;
	private int selectedLayout = 0;
	private int selectedSet = 1;
	private int selectedWallpaper = 1;
	private boolean registered = false;
	private Bitmap playerIcon;

	public PlayerTableItem getPlayer() {
		// Locked on getSyncObj() so a task thread sees the player that setPlayer stored.
		synchronized (getSyncObj()) {
			return me;
		}
	}

	public void setPlayer(PlayerTableItem me) {
		synchronized (getSyncObj()) {
			this.me = me;
		}
	}

	public int getSelectedLayout() {
		return selectedLayout;
	}

	public void setSelectedLayout(int selectedLayout) {
		this.selectedLayout = selectedLayout;
	}

	public int getSelectedSet() {
		return selectedSet;
	}

	public void setSelectedSet(int selectedSet) {
		this.selectedSet = selectedSet;
	}

	public int getSelectedWallpaper() {
		return selectedWallpaper;
	}

	public void setSelectedWallpaper(int selectedWallpaper) {
		this.selectedWallpaper = selectedWallpaper;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public Bitmap getPlayerIcon() {
		return playerIcon;
	}

	public void setPlayerIcon(Bitmap playerIcon) {
		this.playerIcon = playerIcon;
	}

	@Override
	protected void performGameSpecificLoadSettings(SharedPreferences settings) {
		// These defaults match the field initializers, so a fresh install reads the same values
		// the object starts with.
		selectedLayout = settings.getInt(LAYOUT, 0);
		selectedSet = settings.getInt(SET, 1);
		selectedWallpaper = settings.getInt(WALLPAPER, 1);
		registered = settings.getBoolean(REGISTERED, false);

		// A new object on each load replaces any player set earlier through setPlayer.
		me = new PlayerTableItem();
		me.setPlayerId(getDeviceId());
		me.setName(settings.getString("player_name", "PLAYER"));
		if (me.getName() != null) {
			// The name is stored upper-cased, for example "Ann" becomes "ANN"; the location below
			// is lower-cased.
			me.setName(me.getName().toUpperCase());
		}
		me.setCountry(settings.getInt("country_code", 225));
		me.setLocation(settings.getString("player_location", ""));
		if (me.getLocation() != null) {
			me.setLocation(me.getLocation().toLowerCase());
		}
		me.setRegdate(settings.getLong("regdate", 0));
		me.setImageUrl(settings.getString("imageUrl", ""));
		me.setScore(settings.getInt("score", 0));
		me.setStars(settings.getInt("player_stars", 0));
		me.setTwitter(settings.getString("twitter", ""));
	}

	@Override
	protected void performGameSpecificSaveSettings(SharedPreferences.Editor editor) {
		editor.putInt(LAYOUT, selectedLayout);
		editor.putInt(SET, selectedSet);
		editor.putInt(WALLPAPER, selectedWallpaper);
		editor.putBoolean(REGISTERED, registered);
		editor.putString("player_name", me.getName());
		editor.putInt("country_code", me.getCountry());
		editor.putString("player_location", me.getLocation());
		editor.putLong("regdate", me.getRegdate());
		editor.putString("imageUrl", me.getImageUrl());
		editor.putInt("score", me.getScore());
		editor.putInt("player_stars", me.getStars());
		editor.putString("twitter", me.getTwitter());
	}
}
