/*
 * Runs the game's single activity, which swaps screen holders (IViewHolder) inside one frame
 * through a MultiViewHolder stack. Holders are built lazily, cached by integer id in a
 * SparseArray, and each receives the UiHandler so it can post commands back: select a view, go
 * back, pass data or change the wallpaper. Lifecycle callbacks, activity results and key presses
 * go to whichever holder is current, and back navigation falls through to an exit dialog when the
 * stack cannot go back. The class also supplies the ad mediations, ad ids and launch-screen hooks
 * that the base activity asks for.
 */
package com.selmetec.MemoryTestPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.agilefusion.game.AgileFusionActivity;
import com.agilefusion.game.ads.BannerMediation;
import com.agilefusion.game.ads.FullPageMediation;
import com.agilefusion.game.ads.IAd;
import com.agilefusion.game.ads.impl.AdSenseBannerAd;
import com.agilefusion.game.ads.impl.AgileFusionGamesAd;
import com.agilefusion.game.ads.impl.RhythmBannerAd;
import com.agilefusion.game.ads.impl.RhythmInterstitialAd;
import com.agilefusion.game.engine.SoundEngine;
import com.selmetec.MemoryTestPro.controllers.GameController;
import com.selmetec.MemoryTestPro.engine.ContactExtractor;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.views.AccountSettingsView;
import com.selmetec.MemoryTestPro.views.ChangeLayoutViewHolder;
import com.selmetec.MemoryTestPro.views.ChangeSetViewHolder;
import com.selmetec.MemoryTestPro.views.HighscoreMainViewHolder;
import com.selmetec.MemoryTestPro.views.HomeViewHolder;
import com.selmetec.MemoryTestPro.views.InternationalHighscoreViewHolder;
import com.selmetec.MemoryTestPro.views.LevelsView;
import com.selmetec.MemoryTestPro.views.NationalHighscoreViewHolder;
import com.selmetec.MemoryTestPro.views.OptionsView;
import com.selmetec.MemoryTestPro.views.PlayerDetailsViewHolder;
import com.selmetec.MemoryTestPro.views.TopstarsHighscoreViewHolder;

public class MemoryTestPro extends AgileFusionActivity {

	/**
	 * Payload for SET_VIEW_DATA_CMD: it pairs the id of the target holder with the object handed
	 * to its setData.
	 */
	public class DataWrapper
	{
		Integer viewId;
		Object data;
		public DataWrapper(Integer viewId, Object data) {
			this.viewId = viewId;
			this.data = data;
		}
	}
	
	/**
	 * handler messages
	 */
	public static final int SELECT_VIEW_BY_ID_CMD = 300,
			GO_BACK_CMD = 301,
			SET_VIEW_DATA_CMD = 302,
			SET_WALLPAPER_CMD = 303,
			HIDE_BANNER_CMD = 304,
			SHOW_BANNER_CMD = 305;
	
	/**
	 * Used as the log tag in startActivity.
	 */
	public static final String TAG = MemoryTestPro.class.getSimpleName();
	//view id constants
	public static final int HOME_VIEW = 1;
	/**
	 * These ids are the keys of views and the Integer payload of SELECT_VIEW_BY_ID_CMD. HOME_VIEW
	 * is only created in loadViews, and loadViewById has a case for each of the others.
	 */
	public static final int GAME_VIEW = 2;
	public static final int OPTIONS_VIEW = 3;
	public static final int LEVELS_VIEW = 4;
	public static final int CHANGE_LAYOUT_VIEW = 5;
	public static final int CHANGE_SET_VIEW = 6;
	public static final int HIGHSCORE_MAIN_VIEW = 7;
	public static final int NATIONAL_HIGHSCORE_TABLE_VIEW = 8;
	public static final int INTERNATIONAL_HIGHSCORE_TABLE_VIEW = 9;
	public static final int PLAYER_DETAILS_VIEW = 10;
	public static final int TOPSTARS_HIGHSCORE_TABLE_VIEW = 11;
	public static final int ACCOUNT_VIEW = 12;
	
	/**
	 * views cached, initialized once
	 */
	private SparseArray<IViewHolder> views = new SparseArray<IViewHolder>();

	/**
	 * current view
	 */
	private IViewHolder currentView;

	/**
	 * main handler
	 */
	private Handler handler;
	/**
	 * multi-view holder
	 */
	private MultiViewHolder multiViewHolder;
	/**
	 * app data wrapper
	 */
	private MemoryTestProApp app;
	
	/**
	 * true if activity in paused mode (onPause called)
	 */
	private boolean isActivityPaused;
	
	@Override
	protected void onPause() {
		// The flag is set before super.onPause. The shared sound engine is released on every pause
		// and loaded again in onResume.
		isActivityPaused = true;
		super.onPause();
		SoundEngine.getInstance().release();
		if (currentView!=null)
			currentView.onPause();
	}

	@Override
	protected void onResume() {
		isActivityPaused = false;
		super.onResume();
		// Reloads the sound engine from the application object, balancing the release in onPause.
		SoundEngine.getInstance().loadUp(((MemoryTestProApp)getApplication()));
		if (currentView != null)
			currentView.onResume();
		// The cache is empty only before the first load, so the home view is built once rather
		// than on every resume.
		if (views.size() == 0)
			loadViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Persists settings when the activity is destroyed.
		MemoryTestProApp.settings().saveSettings();
	}

	/**
	 * Loads views
	 */
	private void loadViews() {
		// Starts the cache with just the home view; other holders are added on demand by
		// loadViewById.
		views.clear();
		//intialize home view
		IViewHolder view = new HomeViewHolder(handler);
		views.put(HOME_VIEW, view);

		int end = views.size();
		for (int i = 0; i < end; i++)
			views.valueAt(i).initialize(this);
		
		// Pushes home as the first view and then tells it that it is hidden; showMainScreen makes
		// the visible choice later.
		selectView(views.get(HOME_VIEW));
		currentView.show(false);
	}
	
	private void loadViewById(int viewId) {
		IViewHolder view = null;
		// The guard covers the whole switch. For an id that is already cached, or one with no case
		// such as HOME_VIEW, view stays null and nothing is initialized a second time.
		if (views.indexOfKey(viewId) < 0)
		switch (viewId) {
		case OPTIONS_VIEW:
			view = new OptionsView(handler);
			views.put(OPTIONS_VIEW, view);
			break;
		case GAME_VIEW:
			view = new GameController(handler);
			views.put(GAME_VIEW, view);
			break;
		case LEVELS_VIEW:
			view = new LevelsView(handler);
			views.put(LEVELS_VIEW, view);
			break;
		case CHANGE_LAYOUT_VIEW:
			view = new ChangeLayoutViewHolder(handler);
			views.put(CHANGE_LAYOUT_VIEW, view);
			break;
		case CHANGE_SET_VIEW:
			view = new ChangeSetViewHolder(handler);
			views.put(CHANGE_SET_VIEW, view);
			break;
		case HIGHSCORE_MAIN_VIEW:
			view = new HighscoreMainViewHolder(handler);
			views.put(HIGHSCORE_MAIN_VIEW, view);
			break;
		case NATIONAL_HIGHSCORE_TABLE_VIEW:
			view = new NationalHighscoreViewHolder(handler);
			views.put(NATIONAL_HIGHSCORE_TABLE_VIEW, view);
			break;
		case INTERNATIONAL_HIGHSCORE_TABLE_VIEW:
			view = new InternationalHighscoreViewHolder(handler);
			views.put(INTERNATIONAL_HIGHSCORE_TABLE_VIEW, view);
			break;
		case PLAYER_DETAILS_VIEW:
			view = new PlayerDetailsViewHolder(handler);
			views.put(PLAYER_DETAILS_VIEW, view);
			break;
		case TOPSTARS_HIGHSCORE_TABLE_VIEW:
			view = new TopstarsHighscoreViewHolder(handler);
			views.put(TOPSTARS_HIGHSCORE_TABLE_VIEW, view);
			break;
		case ACCOUNT_VIEW:
			view = new AccountSettingsView(handler);
			views.put(ACCOUNT_VIEW, view);
			break;
		}
		// Only a holder created by this call is initialized.
		if (view != null)
			view.initialize(this);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentView != null)
			currentView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is always consumed. When goBack cannot return to an earlier view, the exit dialog
		// is shown instead of letting the system close the activity.
		case KeyEvent.KEYCODE_BACK:
			if(goBack())
				result = true;
			else {
				showExitDialog();	
				result = true;
			}
			break;
		default:
			// Other keys go to the current holder first, and only reach the base activity if the
			// holder does not consume them.
			if (currentView != null && currentView.onKeyDown(keyCode, event))
				result = true;
			else
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * shows exit dialog
	 */
	private void showExitDialog(){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		// Cancelling the dialog or pressing its cancel button leaves the game running; only the
		// exit button finishes the activity.
		bld.setCancelable(true);
		bld.setTitle(R.string.exit_dialog_title);
		bld.setPositiveButton(R.string.exit_btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MemoryTestPro.this.finish();
			}
		});
		bld.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		bld.setIcon(R.drawable.icon);
		bld.create().show();
	}

	/**
	 * Selects and presents the view
	 * @param viewHolder view to present
	 */
	protected void selectView(IViewHolder viewHolder) {
		// currentView must match the top of the MultiViewHolder stack, because lifecycle and key
		// events are forwarded to it.
		currentView = viewHolder;
		multiViewHolder.pushView(viewHolder, true);
	}
	
	/**
	 * switches to the previous view, if available
	 */
	private boolean goBack() {
		boolean result = false;
		// The outgoing holder gets onBack before the stack changes. currentView is then read back
		// from multiViewHolder so that both stay in step.
		if (currentView != null)
			currentView.onBack();
		result = multiViewHolder.handleBack();
		currentView = multiViewHolder.getCurrentView();
		return result;
	}
	
	/**
	 * Selects view by id, if exists
	 * @param id id of the view to display 
	 */
	private void selectViewById(int id) {
		//is view already existing?
		if (views.indexOfKey(id) < 0)
			//no, create it then
			loadViewById(id);
		
		// Checked again because loadViewById adds nothing for an id without a case; in that case
		// the current view does not change.
		if (views.indexOfKey(id) >= 0)
			selectView(views.get(id));
	}

	/**
	 * Sets the wallpaper for current view
	 * @param selWallpaper selected wallpaper index
	 */
	private void setWallpaper(int selWallpaper) {
		ViewGroup frame = (ViewGroup) findViewById(R.id.main);
		// The index spans two tables, bitmap wallpapers first and drawable wallpapers after them.
		// For example, if there are 5 bitmap entries, index 6 selects drawable entry 1. A negative
		// or too-large index leaves the background unchanged.
		if (selWallpaper >= 0 && selWallpaper < Constants.bitmap_wallpapers.length) 
			frame.setBackgroundResource(Constants.bitmap_wallpapers[selWallpaper]);
		else if (selWallpaper >= Constants.bitmap_wallpapers.length){
			 int index = selWallpaper - Constants.bitmap_wallpapers.length; 
			if (index >= 0 && index < Constants.drawable_wallpapers.length) 
				frame.setBackgroundResource(Constants.drawable_wallpapers[index]);
		}
	}

	/**
	 * handler for ui messages, both app and ui as well
	 * 
	 */
	private class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// SELECT_VIEW_BY_ID_CMD expects an Integer in obj, SET_VIEW_DATA_CMD a DataWrapper in
			// obj, and SET_WALLPAPER_CMD the index in arg1. Any other what value is ignored.
			switch (msg.what) {
			case SELECT_VIEW_BY_ID_CMD:
				selectViewById((Integer)msg.obj);
				break;
			case GO_BACK_CMD:
				MemoryTestPro.this.goBack();
				break;
			case SET_VIEW_DATA_CMD:
				DataWrapper dw = (DataWrapper)msg.obj;
				// Creates the target holder if needed, so data can be delivered before that view
				// is ever selected.
				if (views.indexOfKey(dw.viewId)<0)
					loadViewById(dw.viewId);
				//if we got the view, set it with the data
				if (views.indexOfKey(dw.viewId) >= 0)
					views.get(dw.viewId).setData(dw.data);
				break;
			case SET_WALLPAPER_CMD:
				setWallpaper(msg.arg1);
				break;
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Logs each outgoing intent at verbose level before starting it.
		Log.v(TAG, "startActivity: " + intent);
		super.startActivity(intent);
	}
	
	@Override
	public BannerMediation createBannerMediation() {
		return new MTPBannerMediation();
	}
	
	private class MTPBannerMediation extends BannerMediation
	{
		@Override
		protected void performInitializationOfBanners() {
			
			// The Rhythm banner goes in slot 0 and AdSense in slot 1. Each is bound to its own
			// wrapper layout and inner view id.
			IAd ad = new RhythmBannerAd();
			ad.init((ViewGroup) findViewById(R.id.rhythmBannerWrapper), R.id.banner);
			addBanner(0, ad);
			
			AdSenseBannerAd adSenseAd = new AdSenseBannerAd();
			adSenseAd.init((ViewGroup) findViewById(R.id.adSenseBannerWrapper), R.id.adview,
					Boolean.valueOf(getString(R.string.adsense_test_mode)));
			addBanner(1, adSenseAd);
		}
	}
	
	@Override
	protected FullPageMediation createFullPageMediation() {
		return new MTPFullPageMediation();
	}
	
	private class MTPFullPageMediation extends FullPageMediation
	{
		@Override
		protected void performInitializationOfBanners() {
			
			// Both full-page ads share one wrapper, each with a different child view id, in slots
			// 0 and 1.
			IAd ad = new RhythmInterstitialAd();
			ad.init((ViewGroup)findViewById(R.id.fullPageAdWrapper), R.id.rhythmFullPage);
			addBanner(0, ad);
		
			IAd agileAd = new AgileFusionGamesAd();
			agileAd.init((ViewGroup)findViewById(R.id.fullPageAdWrapper), R.id.afBannerAd);
			addBanner(1, agileAd);
		}

		@Override
		protected TextView findTitle() {
			// Supplies the title view that the full-page mediation uses.
			return (TextView) findViewById(R.id.adTitle);
		}
	}

	//adsense
	@Override
	public String getAdSenseChannelId() {
		return getString(R.string.adsense_channelid);
	}

	@Override
	protected int getAppLaunchAdId() {
		return R.id.app_launch;
	}

	@Override
	protected ViewGroup getAppLaunchContainer() {
		return (ViewGroup)findViewById(R.id.applaunch_ad_container);
	}
	
	@Override
	public String getRhythmAppId() {
		return getString(R.string.rhythmApId);
	}

	@Override
	protected void performInit() {
		//set the main layout
		setContentView(R.layout.main);
		//set wallpaper according to settings
		setWallpaper(((Settings)MemoryTestProApp.settings()).getSelectedWallpaper());
		//find the frame hosting the views
		ViewGroup frame = (ViewGroup) findViewById(R.id.mainframe);
		//create new ui handler
		handler = new UiHandler();
		//create new multiviewholder
		multiViewHolder = new MultiViewHolder(this, frame);
		//load resources
		ResourceCache.getInstance().loadResources(this);
		//load up
		app = (MemoryTestProApp) getApplication();
		//save contact photos in background
		ContactExtractor.requestAndSaveContactPhotosInBackground(this);
	}
	
	@Override
	public void showAppLaunch() {
		//show loading splash
		findViewById(R.id.loadingSplash).setVisibility(View.VISIBLE);
		super.showAppLaunch();
	}

	@Override
	protected void performOnNewIntent(Intent intent) {
	}
	
	/**
	 * Hides the loading splash. If the stack cannot show its root, the home view is selected
	 * instead, and then the banner container is made visible.
	 */
	@Override
	protected void showMainScreen() {
		//hide loading splash
		findViewById(R.id.loadingSplash).setVisibility(View.GONE);
		//go to home screen if nothing is shown
		if (!multiViewHolder.showOnlyRoot())
			selectView(views.get(HOME_VIEW));
		//show banner
		findViewById(R.id.bannersContainer).setVisibility(View.VISIBLE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.agilefusion.game.AgileFusionActivity#gameplayStarted()
	 */
	@Override
	public void gameplayStarted() {
		// On screens 480 pixels tall or less, banners are hidden while a game is played;
		// gameplayFinished applies the same height test to bring them back.
		super.gameplayStarted();
		//if we're showing on a small device, remove banners
		if (getResources().getDisplayMetrics().heightPixels<=480)
			findViewById(R.id.bannersContainer).setVisibility(View.GONE);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.agilefusion.game.AgileFusionActivity#gameplayFinished()
	 */
	@Override
	public void gameplayFinished() {
		super.gameplayFinished();
		if (getResources().getDisplayMetrics().heightPixels<=480)
			findViewById(R.id.bannersContainer).setVisibility(View.VISIBLE);
	}
}
