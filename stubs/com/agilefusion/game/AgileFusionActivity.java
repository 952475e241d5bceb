// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.agilefusion.game.ads.BannerMediation;
import com.agilefusion.game.ads.FullPageMediation;
import com.agilefusion.game.ads.IFullPageAdHiddenCallback;

/**
 * Ads are stand-ins that show nothing, so there is never an app-launch or full-page ad.
 */
public abstract class AgileFusionActivity extends Activity {

	private BannerMediation bannerMediation;
	private FullPageMediation fullPageMediation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		performInit();
		bannerMediation = createBannerMediation();
		bannerMediation.initialize();
		fullPageMediation = createFullPageMediation();
		fullPageMediation.initialize();
		showAppLaunch();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		performOnNewIntent(intent);
	}

	public abstract BannerMediation createBannerMediation();

	protected abstract FullPageMediation createFullPageMediation();

	public abstract String getAdSenseChannelId();

	protected abstract int getAppLaunchAdId();

	protected abstract ViewGroup getAppLaunchContainer();

	public abstract String getRhythmAppId();

	protected abstract void performInit();

	protected abstract void performOnNewIntent(Intent intent);

	protected abstract void showMainScreen();

	/**
	 * No app-launch ad: the main screen follows, posted so it runs after onResume.
	 */
	public void showAppLaunch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showMainScreen();
			}
		});
	}

	public void gameplayStarted() {
	}

	public void gameplayFinished() {
	}

	/**
	 * @return true only when a full-page ad was shown, never here
	 */
	public boolean startingNewGame(IFullPageAdHiddenCallback callback) {
		return false;
	}

	public void gameResumed() {
	}

	public void pausingGame() {
	}
}
