/*
 * Drives the launched app on Robolectric through four device-facing areas: building the contacts
 * image set from contact photos, playing sound and music, ad placement with location requests, and
 * saving settings. A ContentProvider registered under the contacts authority hands the app contact
 * ids and one PNG photo. The sound engine's private MediaPlayer and SoundPool are read by
 * reflection and checked through Robolectric shadows. Each test taps through screens with click,
 * clickRow, flip and back, idling the main looper after each step.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.engine.SoundEngine;
import com.qualara.android.ad.AdManager;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.views.CellView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Contacts set, sound, ads and settings. */
public class DeviceTest extends AppTestCase {

	/**
	 * Folder the app saves contact photos into as contact0.png, contact1.png and so on;
	 * AppTestCase clears /sdcard/selmetec before each test.
	 */
	private static final File CONTACTS = new File("/sdcard/selmetec/memory/contacts");

	/** A missing picture file decodes to nothing, as on a device. */
	/** The device's contacts: ids 1..count, each with the same small photo. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider itself; contactsOnDevice fills both
		 * fields before the app starts.
		 */
		static int count;
		static byte[] photo;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c;
			// A photo query is recognised by the Photo directory as its last path segment and gets
			// one row holding the PNG in whatever column was asked for. Every other query lists
			// contact ids 1..count.
			if (ContactsContract.Contacts.Photo.CONTENT_DIRECTORY.equals(uri.getLastPathSegment())) {
				c = new MatrixCursor(projection);
				c.addRow(new Object[] { photo });
			} else {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				for (int i = 1; i <= count; i++)
					c.addRow(new Object[] { i });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void contactsOnDevice(int count) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40×40 image written as real PNG bytes, so the app's decoding yields a bitmap and the
		// saved files are not empty.
		ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		FakeContacts.photo = png.toByteArray();
		FakeContacts.count = count;
		// Registered under the contacts authority, so the app's contact queries reach
		// FakeContacts.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void j21_contactPhotosMakeContactsSet() throws Exception {
		contactsOnDevice(15);
		startApp();
		// Reference comparison: the tables are switched by replacing the array, so this holds only
		// once the switch has happened.
		waitFor(() -> Constants.sets == Constants.sets_with_contacts);
		for (int i = 0; i < 12; i++)
			assertTrue(new File(CONTACTS, "contact" + i + ".png").length() > 0);
		click(R.id.levels);
		click(R.id.changeSet);
		ListView sets = (ListView) screen().findViewById(R.id.values);
		assertEquals(17, sets.getAdapter().getCount());
		// Position 7 is where the contacts set sits in the 17-entry table.
		View row = clickRow(sets, 7);
		assertEquals(activity.getString(R.string.contacts), ((TextView) row.findViewById(R.id.title)).getText());
		click(R.id.done);
		back();
		click(R.id.startGame);
		// With the contacts set the image ids run 0..11, and each must appear on exactly two
		// cells.
		int[] seen = new int[12];
		for (CellView cell : cells())
			seen[cell.getImageId()]++;
		for (int n : seen)
			assertEquals(2, n);
	}

	/** Fewer than 12 photos give no set; photos saved on the card are used at the next start. */
	@Test
	public void contactsSetNeedsTwelvePhotos() throws Exception {
		contactsOnDevice(11);
		startApp();
		waitFor(() -> !loading());
		assertNotSame(Constants.sets_with_contacts, Constants.sets);
		assertFalse(CONTACTS.exists());

		// photos left on the card by an earlier run
		CONTACTS.mkdirs();
		// Twelve copies of the photo under the names the app saves. With only eleven contacts on
		// the device, only these files can make up a set.
		for (int i = 0; i < 12; i++) {
			java.io.FileOutputStream out = new java.io.FileOutputStream(new File(CONTACTS, "contact" + i + ".png"));
			out.write(FakeContacts.photo);
			out.close();
		}
		startApp();
		// Checked right after startApp with no waitFor, so the saved files must switch the tables
		// during launch.
		assertSame(Constants.sets_with_contacts, Constants.sets);
	}

	@Test
	public void j24_soundsFollowOptions() throws Exception {
		// a ten minute track: ShadowMediaPlayer's looping never comes round during the test
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		startApp();
		// The engine keeps its players in private fields, which engine() reads by name.
		assertTrue(((MediaPlayer) engine("music")).isPlaying());
		SoundPool pool = (SoundPool) engine("soundPool");
		click(R.id.startGame);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.chime2));
		List<CellView> cells = cells();
		// a miss, then every pair to the win
		int other = 1;
		// Finds the first cell whose image differs from cell 0; if cells 0 and 1 match, other
		// becomes 2. This gives a sure mismatch.
		while (cells.get(other).getImageId() == cells.get(0).getImageId())
			other++;
		flip(cells.get(0));
		// Any of layout 0's three flip sounds from Constants.flipSound counts.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cardswipe) || shadowOf(pool).wasResourcePlayed(R.raw.cardswipe2)
				|| shadowOf(pool).wasResourcePlayed(R.raw.cardswipe4));
		flip(cells.get(other));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cardshuffle2));
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.ascendingchimes2));
		// Each equal pair (i, j) with i < j is flipped once, i first, which turns over every pair.
		for (int i = 0; i < cells.size(); i++)
			for (int j = i + 1; j < cells.size(); j++)
				if (cells.get(i).getImageId() == cells.get(j).getImageId()) {
					flip(cells.get(i));
					flip(cells.get(j));
				}
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ascendingchimes2));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.applause2));

		back();
		click(R.id.options);
		// Row 0 of the device options; the last check expects no chime2 after it.
		clickRow((ListView) screen().findViewById(R.id.deviceOptions), 0);
		back();
		controller.pause().resume();
		click(R.id.levels);
		// Read again after pause and resume. The check passes with no pool at all or with a pool
		// that has not played chime2.
		pool = (SoundPool) engine("soundPool");
		assertTrue(pool == null || !shadowOf(pool).wasResourcePlayed(R.raw.chime2));
	}

	@Test
	public void j25_adPlacesShowNoAdAndAppRuns() throws Exception {
		startApp();
		assertEquals(activity.getString(R.string.rhythmApId), AdManager.getAppId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bannersContainer).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.applaunch_ad_container).getVisibility());
		click(R.id.startGame);
		assertEquals(View.GONE, activity.findViewById(R.id.fullPageAdWrapper).getVisibility());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_info).getVisibility());
		// Default layout 0 gives 24 cells on the game screen.
		assertEquals(24, cells().size());
		// a location request with no fix yet is asked for again after its interval: one listener waits
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// getLocation is private and static, so it is called by reflection with a null target.
		Method getLocation = AdManager.class.getDeclaredMethod("getLocation", Context.class);
		getLocation.setAccessible(true);
		Field lastUpdate = AdManager.class.getDeclaredField("lastLocationUpdate");
		lastUpdate.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			assertNull(getLocation.invoke(null, activity));
			// Clearing lastLocationUpdate makes the next call count as past the interval.
			lastUpdate.setLong(null, 0);
		}
		// Two requests with no fix must leave one registered listener, not two.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void j26_settingsSavedOnChangeAndOnExit() {
		startApp();
		Settings s = settings();
		String device = s.getDeviceId();
		click(R.id.levels);
		click(R.id.changeLayout);
		// Row 4 is the triangles layout, read back below as layout 4.
		clickRow((ListView) screen().findViewById(R.id.values), 4);
		click(R.id.done);
		back();
		click(R.id.options);
		clickRow((ListView) screen().findViewById(R.id.deviceOptions), 1);
		// The music preference is already written before any pause, which shows the save on
		// change.
		assertFalse(prefs().getBoolean("music", true));
		// Set directly on Settings without the UI; these reach storage only through the save on
		// exit below.
		s.setSelectedSet(9);
		s.setSelectedWallpaper(3);
		s.setRegistered(true);
		s.getPlayer().setName("ANNA");
		s.getPlayer().setCountry(12);
		s.setSoundEnabled(false);
		s.setVibrationEnabled(false);
		controller.pause().stop().destroy();

		// A fresh Settings reads from the application's storage, not from the app's live object.
		Settings loaded = new Settings();
		loaded.loadSettings(RuntimeEnvironment.getApplication());
		assertEquals(4, loaded.getSelectedLayout());
		assertEquals(9, loaded.getSelectedSet());
		assertEquals(3, loaded.getSelectedWallpaper());
		assertTrue(loaded.isRegistered());
		assertEquals("ANNA", loaded.getPlayer().getName());
		assertEquals(12, (int) loaded.getPlayer().getCountry());
		assertFalse(loaded.isSoundEnabled());
		assertFalse(loaded.isMusicEnabled());
		assertFalse(loaded.isVibrationEnabled());
		assertEquals(device, loaded.getDeviceId());
		// The player id is the device id made on first start.
		assertEquals(device, loaded.getPlayer().getPlayerId());
	}

	/** A clean device starts with the defaults and keeps the device id it made. */
	@Test
	public void settingsDefaultsOnCleanDevice() {
		startApp();
		Settings s = settings();
		assertEquals(0, s.getSelectedLayout());
		assertEquals(1, s.getSelectedSet());
		// Wallpaper index 1 picks the second bitmap, which a later check finds as the main view's
		// background.
		assertEquals(1, s.getSelectedWallpaper());
		assertFalse(s.isRegistered());
		assertEquals(225, (int) s.getPlayer().getCountry());
		assertEquals("PLAYER", s.getPlayer().getName());
		assertTrue(s.isSoundEnabled() && s.isMusicEnabled() && s.isVibrationEnabled());
		assertEquals(R.drawable.wallpaper_2,
				shadowOf(activity.findViewById(R.id.main).getBackground()).getCreatedFromResId());
		assertNotNull(s.getDeviceId());
		Settings again = new Settings();
		again.loadSettings(RuntimeEnvironment.getApplication());
		assertEquals(s.getDeviceId(), again.getDeviceId());
	}

	// helpers

	private Settings settings() {
		return (Settings) MemoryTestProApp.settings();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private View clickRow(AdapterView<?> list, int position) {
		// Scrolls the row into view first, because a ListView only has children for visible rows;
		// hence the offset by the first visible position.
		list.setSelection(position);
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, position);
		idle();
		return row;
	}

	private List<CellView> cells() {
		List<CellView> found = new ArrayList<CellView>();
		collect(screen(), found);
		return found;
	}

	private static void collect(View v, List<CellView> found) {
		// Does not look inside a CellView, so only the outer cells are counted.
		if (v instanceof CellView)
			found.add((CellView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}

	/** Taps the cell's back and lets the 900 ms compare delay pass. */
	private void flip(CellView cell) {
		cell.findViewById(R.id.back_image).performClick();
		// 1000 ms of looper time passes the delay, so the compare has run before the next tap.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** True while the contact photo loader started at launch still runs. */
	private static boolean loading() {
		// startsWith also matches ContactExtractor's nested and anonymous classes, whose names
		// extend it with a $ suffix.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(com.selmetec.MemoryTestPro.engine.ContactExtractor.class.getName()))
				return true;
		return false;
	}

	private static Object engine(String field) throws Exception {
		Field f = SoundEngine.class.getDeclaredField(field);
		// The field names must match SoundEngine's private fields; they are read from the
		// singleton instance.
		f.setAccessible(true);
		return f.get(SoundEngine.getInstance());
	}
}
