package com.selmetec.MemoryTestPro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import gameserver.GameServer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a device would: SD card mounted and empty, the launcher activity through its
 * lifecycle until home shows. Helpers wait for the engine's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ActivityController<MemoryTestPro> controller;
	protected MemoryTestPro activity;
	protected GameServer server;

	@Before
	public void cleanDevice() throws Exception {
		deleteTree(new File("/sdcard/selmetec"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A file that is not there decodes to nothing, as on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Constants are static: a contacts set left by an earlier test is dropped.
		if (Constants.sets == Constants.sets_with_contacts) {
			Constants.sets = withoutContacts(Constants.sets_with_contacts);
			Constants.sets_names = withoutContacts(Constants.sets_names_with_contacts);
			Constants.sets_credit = withoutContacts(Constants.sets_credit_with_contacts);
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Starts the stand-in game server and points the engine's HTTP client at it. */
	protected void startServer() throws Exception {
		server = new GameServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	protected MemoryTestPro startApp() {
		controller = Robolectric.buildActivity(MemoryTestPro.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	protected void click(int id) {
		View v = screen().findViewById(id);
		assertTrue("no view " + id + " on the screen shown", v != null);
		v.performClick();
		idle();
	}

	/** The screen on top of the frame. */
	protected View screen() {
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.mainframe);
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			if (frame.getChildAt(i).getVisibility() == View.VISIBLE)
				return frame.getChildAt(i);
		}
		return null;
	}

	protected void back() {
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static int[] withoutContacts(int[] all) {
		int[] result = Arrays.copyOf(all, all.length - 1);
		System.arraycopy(all, 8, result, 7, all.length - 8);
		return result;
	}

	protected static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
