/*
 * Robolectric tests that drive the app from its home screen through the levels screen, the layout
 * and set pickers, options, sharing, the store link and the back key. They check what each screen
 * shows against the Constants tables and what was written to the "settings" shared preferences.
 * Each test calls startApp first, since the helpers read the activity and its current screen. Rows
 * are scrolled into view, clicked through performItemClick and then the looper is idled, so the
 * list's own click listener runs as for a tap. Drawables are compared by the resource id
 * Robolectric records when it creates them.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.engine.SoundEngine;
import com.selmetec.MemoryTestPro.engine.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/** Levels, the layout and set pickers, options, share, more games and back. */
public class ScreensTest extends AppTestCase {

	/** A missing picture file decodes to nothing, as on a device: no contacts set here. */
	@Test
	public void j8_levelsShowsChoiceAndOpensPickers() {
		// Set before startApp so the activity is created and inflated with this density.
		RuntimeEnvironment.setQualifiers("xhdpi"); // density 2
		startApp();
		click(R.id.levels);
		// Before anything is saved, the levels screen shows layout 0 and set 1, the defaults the
		// other tests expect too.
		assertLevels(0, 1);
		// the layout's 15sp is 30 pixels here
		assertEquals(30f, ((TextView) screen().findViewById(R.id.changeLayout)).getTextSize(), 0.01f);
		// Opening the layout picker and pressing done without picking a row leaves the levels
		// screen on the defaults.
		click(R.id.changeLayout);
		assertEquals(activity.getString(R.string.select_layout), text(screen(), R.id.header));
		click(R.id.done);
		assertLevels(0, 1);
		click(R.id.sets);
		assertEquals(activity.getString(R.string.select_set), text(screen(), R.id.header));
		click(R.id.done);
		// levels_done goes back to the home screen, the only one here with startGame.
		click(R.id.levels_done);
		assertNotNull(screen().findViewById(R.id.startGame));
	}

	/**
	 * The picker marks a clicked row at once but writes the choice only on done. After clicking
	 * row 3, Settings still holds layout 0. After done, the LAYOUT preference is 3 and the levels
	 * screen shows layout 3 beside the unchanged set 1.
	 */
	@Test
	public void j9_changeLayoutListMarksAndSavesChoice() {
		startApp();
		click(R.id.levels);
		click(R.id.changeLayout);
		ListView list = list();
		// One row per entry of the Constants layout tables; there are few enough that every row is
		// checked.
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++)
			assertRow(list, i, Constants.layouts_names[i], Constants.layouts_credit[i], Constants.layouts[i]);
		assertMarked(list, 0);
		clickRow(list, 3);
		assertMarked(list, 3);
		assertEquals(0, settings().getSelectedLayout());
		click(R.id.done);
		assertEquals(3, prefs().getInt(Settings.LAYOUT, -1));
		assertLevels(3, 1);
	}

	/**
	 * The set list has 16 rows, so only the rows on screen are compared with the Constants set
	 * tables; clickRow scrolls row 12 into view before clicking it.
	 */
	@Test
	public void j10_changeSetListMarksAndSavesChoice() {
		startApp();
		click(R.id.levels);
		click(R.id.changeSet);
		ListView list = list();
		assertEquals(16, list.getAdapter().getCount());
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++)
			assertRow(list, i, Constants.sets_names[i], Constants.sets_credit[i], Constants.sets[i]);
		// Set 1 is the default, so it carries the indicator before any click.
		assertMarked(list, 1);
		clickRow(list, 12);
		assertMarked(list, 12);
		click(R.id.done);
		assertEquals(12, prefs().getInt(Settings.SET, -1));
		assertLevels(0, 12);
	}

	/**
	 * Sound, music and vibration start enabled with bubblev; clicking each one shows bubblex and
	 * stores false under its key, which the keys array pairs with rows 0, 1 and 2. The wallpaper
	 * grid then maps index 5 to a drawable wallpaper.
	 */
	@Test
	public void j11_optionsToggleDeviceSettingsAndPickWallpaper() throws Exception {
		// Every media source reports a length of 600000 ms and no preparation delay, so the music
		// player can be prepared and started under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		startApp();
		// engine reads private fields of the SoundEngine instance by reflection; a non-null
		// soundPool means sound is loaded.
		assertNotNull(engine("soundPool"));
		MediaPlayer music = (MediaPlayer) engine("music");
		assertTrue(music.isPlaying());
		click(R.id.options);
		ListView options = (ListView) screen().findViewById(R.id.deviceOptions);
		String[] keys = { "sound", "music", "vibration" };
		for (int i = 0; i < 3; i++) {
			assertEquals(R.drawable.bubblev, indicator(options, i));
			clickRow(options, i);
			assertEquals(R.drawable.bubblex, indicator(options, i));
			// getBoolean defaults to true here, so this passes only if false was actually written.
			assertFalse(prefs().getBoolean(keys[i], true));
		}
		// Sound off has nulled the sound pool, and music off has stopped the same player object
		// taken before the clicks.
		assertNull(engine("soundPool"));
		assertFalse(music.isPlaying());
		assertFalse(settings().isVibrationEnabled());

		// The grid's adapter fills after the screen opens, so the test waits until it holds every
		// bitmap wallpaper plus every drawable wallpaper.
		final AdapterView<?> wallpapers = (AdapterView<?>) screen().findViewById(R.id.wallpapers);
		waitFor(() -> wallpapers.getAdapter().getCount()
				== Constants.bitmap_wallpapers.length + Constants.drawable_wallpapers.length);
		// Index 5 lies past the bitmap wallpapers and selects drawable_wallpaper_3, the same
		// mapping wallpaperIndexBeyondBitmapsSelectsDrawable traces.
		clickRow(wallpapers, 5);
		assertEquals(5, prefs().getInt(Settings.WALLPAPER, -1));
		assertEquals(R.drawable.drawable_wallpaper_3, background());
	}

	@Test
	public void j18_shareListsSendersByNameAndSendsToPicked() {
		startApp();
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		// labels in the opposite order to the packages and to the order added
		addSender(pm, "org.alpha", "org.alpha.Post", "Zeta mail");
		addSender(pm, "org.zeta", "org.zeta.Send", "Alpha notes");
		click(R.id.share);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListAdapter apps = dialog.getListView().getAdapter();
		assertEquals(2, apps.getCount());
		// org.zeta.Send comes first because its label "Alpha notes" sorts before "Zeta mail", so
		// the dialog orders senders by label.
		assertEquals("org.zeta.Send", ((ResolveInfo) apps.getItem(0)).activityInfo.name);
		assertEquals("org.alpha.Post", ((ResolveInfo) apps.getItem(1)).activityInfo.name);
		// Picking row 0 should start a text/plain ACTION_SEND aimed straight at that component,
		// carrying the share subject and body, and close the dialog.
		shadowOf(dialog).clickOnItem(0);
		idle();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(new ComponentName("org.zeta", "org.zeta.Send"), sent.getComponent());
		assertEquals(activity.getString(R.string.share_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_body), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(dialog.isShowing());
	}

	/**
	 * The store intent is read from the application's shadow, not the activity's; only the action
	 * and the market scheme are checked.
	 */
	@Test
	public void j19_moreGamesOpensStoreListing() {
		startApp();
		click(R.id.more_games);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}

	/**
	 * Back from options returns home, and back on home opens an exit dialog. Its negative button
	 * closes it and leaves the activity running on home; a second back and the positive button
	 * finish the activity.
	 */
	@Test
	public void j20_backReturnsAndHomeAsksToExit() {
		startApp();
		click(R.id.options);
		back();
		assertNotNull(screen().findViewById(R.id.startGame));
		back();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		assertNotNull(screen().findViewById(R.id.startGame));
		back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	/** Cancel and back leave both choices as saved, and the picker marks the saved one again. */
	@Test
	public void pickersCancelKeepTheSavedChoice() {
		startApp();
		click(R.id.levels);
		click(R.id.changeLayout);
		clickRow(list(), 2);
		click(R.id.cancel);
		assertLevels(0, 1);
		click(R.id.changeLayout);
		assertMarked(list(), 0);
		click(R.id.cancel);
		click(R.id.changeSet);
		clickRow(list(), 4);
		// Back on the set picker discards the clicked row, as cancel does.
		back();
		assertLevels(0, 1);
		click(R.id.changeSet);
		assertMarked(list(), 1);
		clickRow(list(), 4);
		click(R.id.cancel);
		assertLevels(0, 1);
		assertEquals(0, settings().getSelectedLayout());
		assertEquals(1, settings().getSelectedSet());
		// Neither key was ever written, so cancel and back save nothing, not even the defaults.
		assertFalse(prefs().contains(Settings.LAYOUT) || prefs().contains(Settings.SET));
	}

	/** Back at the root keeps home on top: after the exit dialog the stack still works. */
	@Test
	public void backAtRootKeepsHomeAsRoot() {
		startApp();
		click(R.id.levels);
		click(R.id.changeLayout);
		click(R.id.done);
		click(R.id.changeSet);
		// Back from the set picker returns to the levels screen.
		back();
		assertNotNull(screen().findViewById(R.id.levels_done));
		// The second back reaches home and the third opens the exit dialog.
		back();
		back();
		// Cancelling the dialog keeps the activity alive with exactly one screen, home, in
		// mainframe.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.mainframe)).getChildCount());
		assertNotNull(screen().findViewById(R.id.startGame));
		click(R.id.levels);
		// Clearing the recorded dialog lets the last assertion show that back from levels opened
		// none.
		ShadowAlertDialog.reset();
		back();
		assertNotNull(screen().findViewById(R.id.startGame));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The wallpaper index runs through the bitmap wallpapers, then the drawable ones. */
	@Test
	public void wallpaperIndexBeyondBitmapsSelectsDrawable() {
		// the last bitmap, the second drawable, past both: the layout's own black stays
		int[] index = { 3, 5, 6 };
		// Each index is paired with the resource that should become the background.
		int[] shown = { R.drawable.wallpaper_4, R.drawable.drawable_wallpaper_3, R.color.black };
		for (int i = 0; i < index.length; i++) {
			// Stored before startApp, so the newly started activity reads it.
			settings().setSelectedWallpaper(index[i]);
			startApp();
			assertEquals("index " + index[i], shown[i], background());
		}
	}

	// helpers

	private Settings settings() {
		// The pickers change this object only on done, which the tests compare against.
		return (Settings) MemoryTestProApp.settings();
	}

	private SharedPreferences prefs() {
		// The same preferences file the app writes its choices to, read under the Settings keys.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private ListView list() {
		// Both pickers show their rows in R.id.values.
		return (ListView) screen().findViewById(R.id.values);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int resId(android.graphics.drawable.Drawable d) {
		// Zero when Robolectric did not create the drawable from a resource.
		return shadowOf(d).getCreatedFromResId();
	}

	private int background() {
		// For an index past every wallpaper this is R.color.black, the main layout's own
		// background.
		return resId(activity.findViewById(R.id.main).getBackground());
	}

	/**
	 * Compares the levels screen with the Constants entries at both indices; credits are compared
	 * as their decimal text, for example 12 as "12".
	 */
	private void assertLevels(int layout, int set) {
		View v = screen();
		assertEquals(activity.getString(Constants.layouts_names[layout]), text(v, R.id.layout_name));
		assertEquals("" + Constants.layouts_credit[layout], text(v, R.id.layout_credits));
		assertEquals(Constants.layouts[layout], resId(v.findViewById(R.id.layout_icon).getBackground()));
		assertEquals(activity.getString(Constants.sets_names[set]), text(v, R.id.set_name));
		assertEquals("" + Constants.sets_credit[set], text(v, R.id.set_credits));
		assertEquals(Constants.sets[set], resId(v.findViewById(R.id.set_icon).getBackground()));
	}

	/** The row's view as the list shows it, scrolled into view. */
	private View row(AdapterView<?> list, int position) {
		// setSelection scrolls the row into view and idle lays the list out. Only visible rows
		// have child views, so the child index is position minus first visible, for example 12 −
		// 10 = 2.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void clickRow(AdapterView<?> list, int position) {
		// performItemClick calls the list's item click listener with the row's own view, id and
		// position.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private void assertRow(ListView list, int position, int name, int credit, int icon) {
		View row = row(list, position);
		assertEquals(activity.getString(name), text(row, R.id.title));
		assertEquals("" + credit, text(row, R.id.credits));
		assertEquals(icon, resId(((ImageView) row.findViewById(R.id.icon)).getDrawable()));
	}

	private void assertMarked(ListView list, int marked) {
		// Only rows on screen have views; the marked row must show its indicator and every other
		// row must be INVISIBLE, not GONE.
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++)
			assertEquals("row " + i, i == marked ? View.VISIBLE : View.INVISIBLE,
					list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.indicator).getVisibility());
	}

	private int indicator(ListView list, int position) {
		// In the options list the indicator's drawable gives the state: bubblev on, bubblex off.
		return resId(((ImageView) row(list, position).findViewById(R.id.indicator)).getDrawable());
	}

	private static Object engine(String field) throws Exception {
		// getDeclaredField finds SoundEngine's own fields, private ones included, and
		// setAccessible lets them be read.
		Field f = SoundEngine.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(SoundEngine.getInstance());
	}

	/**
	 * Registers an activity with a filter for ACTION_SEND, the DEFAULT category and text/plain,
	 * which implicit activity intents need to resolve to it. nonLocalizedLabel is the label the
	 * share dialog sorts by.
	 */
	private static void addSender(ShadowPackageManager pm, String pkg, String name, String label) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = name;
		info.nonLocalizedLabel = label;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// addDataType throws only for a malformed type; wrapping it spares the helper a throws
			// clause.
			throw new AssertionError(e);
		}
		pm.addIntentFilterForActivity(new ComponentName(pkg, name), filter);
	}
}
