// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.agilefusion.game.AgileFusionApplication;

/**
 * Effects go through a SoundPool, the background music through a looping MediaPlayer.
 */
public class SoundEngine {

	private static SoundEngine instance;

	private int[] sfxResources = new int[0];
	private float sfxVolume;
	private int musicResId;
	private float musicVolume;

	private SoundPool soundPool;
	/** effect resource id to SoundPool sound id */
	private final SparseIntArray soundIds = new SparseIntArray();
	private MediaPlayer music;

	public static synchronized SoundEngine getInstance() {
		if (instance == null)
			instance = new SoundEngine();
		return instance;
	}

	/**
	 * The application's effects, music and volumes, handed over at its onCreate.
	 */
	public void setSounds(int[] sfxResources, float sfxVolume, int musicResId, float musicVolume) {
		this.sfxResources = sfxResources;
		this.sfxVolume = sfxVolume;
		this.musicResId = musicResId;
		this.musicVolume = musicVolume;
	}

	/**
	 * Loads the effects when sound is on, then starts the music when music is on.
	 */
	public void loadUp(AgileFusionApplication app) {
		release();
		if (AgileFusionApplication.settings().isSoundEnabled()) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			for (int resId : sfxResources)
				soundIds.put(resId, soundPool.load(app, resId, 1));
		}
		switchSound(app);
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		soundIds.clear();
		if (music != null) {
			music.release();
			music = null;
		}
	}

	public void playSFX(int resId) {
		int soundId = soundIds.get(resId);
		if (soundPool != null && soundId != 0 && AgileFusionApplication.settings().isSoundEnabled())
			soundPool.play(soundId, sfxVolume, sfxVolume, 1, 0, 1f);
	}

	/**
	 * Starts or pauses the music as the music setting says.
	 */
	public void switchSound(Context ctx) {
		if (AgileFusionApplication.settings().isMusicEnabled()) {
			if (music == null) {
				// null when the file cannot be played: then there is no music
				music = MediaPlayer.create(ctx, musicResId);
				if (music == null)
					return;
				music.setLooping(true);
				music.setVolume(musicVolume, musicVolume);
			}
			if (!music.isPlaying())
				music.start();
		} else if (music != null && music.isPlaying()) {
			music.pause();
		}
	}
}
