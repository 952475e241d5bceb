/*
 * Supplies the application-level configuration that the base application reads: the settings
 * object, identifier strings, background music and its volume, and the sound effect resources and
 * their volume.
 */
package com.selmetec.MemoryTestPro;

import com.agilefusion.game.AgileFusionApplication;
import com.agilefusion.game.engine.AgileFusionSettings;
import com.selmetec.MemoryTestPro.engine.Settings;

public class MemoryTestProApp extends AgileFusionApplication {

	/**
	 * Sound effect resources handed to the base application through getSFXResources.
	 */
	static final int[] SFX = { R.raw.applause2, R.raw.ascendingchimes2,
		R.raw.cardshuffle2, R.raw.cardswipe, R.raw.cardswipe1,
		R.raw.cardswipe2, R.raw.cardswipe4, R.raw.cardtap2, R.raw.chime2,
		R.raw.clearingthroat, R.raw.coinpayout, R.raw.coinshake5,
		R.raw.cointoss1, R.raw.singlecoin2, R.raw.singlecoin3,
		R.raw.singlecoin4, R.raw.singlecoin5, R.raw.swoosh4hit,R.raw.swoosh3,
		R.raw.clock1loopme_fadein, R.raw.clock1loopme_fadeout };

	/**
	 * Music plays at 0.1 while effects play at full volume 1, so effects stand out over the
	 * looping theme.
	 */
	static final float MUSIC_VOLUME = 0.1f;

	static final float EFFECT_VOLUME = 1f;

	@Override
	protected AgileFusionSettings createSettings() {
		// Gives the base application this game's Settings class.
		return new Settings();
	}
	
	@Override
	protected String getAppGuid() {
		return getString(R.string.app_guid);
	}	
	
	@Override
	public String getUa() {
		return getString(R.string.ua);
	}

	@Override
	protected int getBgMusicResId() {
		return R.raw.memorygametheme1loopme;
	}

	@Override
	protected float getMusicVolume() {
		return MUSIC_VOLUME;
	}

	@Override
	protected int[] getSFXResources() {
		return SFX;
	}

	@Override
	protected float getSFXVolume() {
		return EFFECT_VOLUME;
	}
		
}
