/*
 * Plays the memory game through its real screens under Robolectric: each test picks a layout and
 * image set in the shared Settings, starts the app, opens a game and taps cells through helpers
 * that find each CellView on the board by its view id. The main looper only moves when advance is
 * called, so the game clock, the compare delay and time-over all run on simulated time. Saves and
 * score writes run on the app's task thread, so tests wait for them with waitFor or drainTasks.
 * Results are read from the shown text, the save file, reloaded settings and the scores rows in
 * the content provider.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.controllers.GameController;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.views.CellView;
import com.selmetec.MemoryTestPro.views.CircleCellView;
import com.selmetec.MemoryTestPro.views.TriangleCellView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** The game's jobs (J2 to J7) through the app, then the rules they rest on. */
public class GameTest extends AppTestCase {

	// ---- jobs

	@Test
	public void j2_newGameShowsChosenLayoutWithPairsOfChosenSet() {
		// Indexed by layout: layouts 0 and 1 use square cells, 2 and 3 circles, 4 triangles.
		Class<?>[] cellClass = { CellView.class, CellView.class, CircleCellView.class, CircleCellView.class,
				TriangleCellView.class };
		// Each layout is paired with one set, and family gives the resource-name prefix its images
		// must carry, so layout 2 with set 4 expects flowers_1 to flowers_12.
		int[] set = { 0, 2, 4, 5, 6 };
		String[] family = { "fruits", "numbers", "flowers", "tetris", "toys" };
		startApp();
		// Each pass opens a fresh game with new settings, then back() returns home so the start
		// button can be clicked again.
		for (int layout = 0; layout < 5; layout++) {
			settings().setSelectedLayout(layout);
			settings().setSelectedSet(set[layout]);
			click(R.id.startGame);
			CellView[] cells = cells();
			Set<String> names = new HashSet<String>();
			for (CellView c : cells) {
				assertEquals(cellClass[layout], c.getClass());
				assertTrue(c.isEnabled());
				// With 24 cells, every image appearing exactly twice means the board holds 12
				// pairs.
				assertEquals(2, countImage(cells, c.getImageId()));
				names.add(activity.getResources().getResourceEntryName(c.getImageId()));
			}
			Set<String> expected = new HashSet<String>();
			for (int i = 1; i <= 12; i++)
				expected.add(family[layout] + "_" + i);
			// Together with the count of two, this proves the board uses exactly the 12 images of
			// the chosen family.
			assertEquals(expected, names);
			// Only layouts 1 and 3 are staggered, so only their boards may contain spacer views.
			assertEquals("staggered layout " + layout, layout == 1 || layout == 3, hasSpacer(board()));
			back();
		}
	}

	@Test
	public void j3_tapsFlipMatchAndMiss() {
		settings().setSelectedLayout(3); // credit 3
		settings().setSelectedSet(3); // credit 3: a pair is worth 9 / 2 + 10 = 14
		startApp();
		click(R.id.startGame);
		advance(5000);
		// Five seconds with no tap still shows 00:00, so the clock waits for the first tap.
		assertEquals("00:00", text(R.id.time_text));

		CellView[] c = cells();
		// b is found by matching image id, so tapping a and then b always makes a match.
		int a = 0, b = partner(c, 0);
		tap(a);
		assertEquals(View.VISIBLE, c[a].getImage().getVisibility());
		tap(b);
		// One second covers the compare delay, after which the pair is settled and both cells are
		// disabled.
		advance(1000);
		assertFalse(c[a].isEnabled());
		assertFalse(c[b].isEnabled());
		// 14 for the pair plus 50 because no miss came before it gives 64.
		assertEquals("64", text(R.id.score_text));
		assertEquals("1", text(R.id.true_text));

		// miss returns the two tapped indexes. Those cells turn face down again, stay enabled and
		// leave the score unchanged.
		int[] m = miss();
		assertNotEquals(View.VISIBLE, c[m[0]].getImage().getVisibility());
		assertNotEquals(View.VISIBLE, c[m[1]].getImage().getVisibility());
		assertTrue(c[m[0]].isEnabled());
		assertEquals("1", text(R.id.false_text));
		assertEquals("64", text(R.id.score_text));
		assertEquals(50, shadowOf(vibrator()).getMilliseconds());

		// Only the pair value is added now: 64 + 14 = 78.
		matchPair();
		assertEquals("78", text(R.id.score_text)); // no +50 after a miss
		assertTrue(text(R.id.time_text), text(R.id.time_text).matches("00:0[1-9]"));

		// Clears the recorded vibration, so a reading of 0 after a miss proves that disabling
		// vibration stopped it.
		ShadowVibrator.reset();
		settings().setVibrationEnabled(false);
		miss();
		assertEquals("2", text(R.id.false_text));
		assertEquals(0, shadowOf(vibrator()).getMilliseconds());
	}

	@Test
	public void j4_winShowsTotalsSavesScoreAndStartsAnother() throws Exception {
		// Midnight of today, which matches the date key the win writes into its scores row.
		long today = today();
		startApp();
		settings().getPlayer().setScore(1000);
		// A row already stored for today, so the win must add to it and give 100 + total rather
		// than a second row.
		ContentValues row = new ContentValues();
		row.put("player_id", settings().getDeviceId());
		row.put("date", today);
		row.put("score", 100);
		activity.getContentResolver().insert(DBStore.Data.Scores.EXTERNAL_CONTENT_URI, row);
		click(R.id.startGame);
		matchPair();
		controller.pause().resume(); // saves the game
		// The save is written on the task thread, so the test polls until the file appears.
		waitFor(() -> saveFile().exists());
		// Matches pairs until firstOpen finds no enabled cell, which ends the game as a win.
		while (matchPair())
			;
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals(activity.getString(R.string.win_game), text(R.id.game_result));
		assertEquals("720", text(R.id.text_score)); // 12 x (1 x 1 / 2 + 10 + 50)
		// With no misses the miss bonus is the full 250, and the time bonus depends on the seconds
		// shown.
		int total = 720 + expectedBonus(seconds(), 0);
		assertEquals("" + (total - 720), text(R.id.text_score_bonus));
		assertEquals("" + total, text(R.id.text_score_total));
		// The win adds its total to the player's lifetime score, both in memory and in the stored
		// settings.
		assertEquals(1000 + total, settings().getPlayer().getScore().intValue());
		Settings saved = new Settings();
		saved.loadSettings(activity);
		assertEquals(1000 + total, saved.getPlayer().getScore().intValue());
		assertEquals("" + today + "=" + (100 + total), scoresRows());
		// A finished game removes its save file.
		waitFor(() -> !saveFile().exists());

		// A new game resets the score and the counters and leaves every cell playable.
		click(R.id.new_game);
		assertEquals(View.GONE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals("0", text(R.id.score_text));
		assertEquals("0", text(R.id.true_text));
		for (CellView c : cells())
			assertTrue(c.isEnabled());
		assertTrue(matchPair());
	}

	@Test
	public void j5_timeOverGivesNoBonusAndKeepsScores() throws Exception {
		startApp();
		settings().getPlayer().setScore(1000);
		click(R.id.startGame);
		matchPair();
		// Ten minutes on the clock end the game as time over.
		advance(10 * 60 * 1000);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals(activity.getString(R.string.timeover_game), text(R.id.game_result));
		assertEquals("10:00", text(R.id.time_text));
		// One pair from set 0 with no miss before it is worth 60.
		assertEquals("60", text(R.id.text_score));
		assertEquals("0", text(R.id.text_score_bonus));
		assertEquals("60", text(R.id.text_score_total));
		// Time over adds nothing to the player's score and writes no scores row.
		assertEquals(1000, settings().getPlayer().getScore().intValue());
		assertEquals("", scoresRows());
	}

	@Test
	public void j6_pauseStopsClockAndHidesBoard() {
		startApp();
		click(R.id.startGame);
		// The first tap starts the clock.
		tap(0);
		advance(5000);
		String time = text(R.id.time_text);
		click(R.id.game_pause);
		advance(1000);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_paused_label).getVisibility());
		assertEquals(View.GONE, board().getVisibility());
		assertEquals(activity.getString(R.string.resume), text(R.id.game_pause));
		// A minute while paused leaves the shown time unchanged.
		advance(60000);
		assertEquals(time, text(R.id.time_text));

		click(R.id.game_pause);
		assertEquals(View.GONE, screen().findViewById(R.id.game_paused_label).getVisibility());
		assertEquals(View.VISIBLE, board().getVisibility());
		assertEquals(activity.getString(R.string.pause), text(R.id.game_pause));
		advance(3000);
		// After 3 s of play at least 2 whole seconds have been added, which leaves room for
		// rounding in the clock.
		assertTrue(seconds() >= toSeconds(time) + 2);
	}

	@Test
	public void j7_leavingSavesAndResumeRestoresGame() throws Exception {
		settings().setSelectedLayout(2);
		// First pair 12 + 50 = 62; after the miss, each later pair adds only 12, giving 74 and
		// then 86.
		settings().setSelectedSet(4); // 2 x 2 / 2 + 10 = 12 a pair
		startApp();
		click(R.id.startGame);
		matchPair();
		miss();
		advance(30000);
		controller.pause();
		// The save runs as a queued task, so the queue is drained before the file is checked.
		drainTasks();
		assertTrue("app paused saves", saveFile().exists());
		controller.resume();
		matchPair();
		String time = text(R.id.time_text);
		int[] images = imageIds(cells());
		// Deleting the file lets the test see that going back home writes a fresh save.
		assertTrue(saveFile().delete());
		back();
		assertNotNull(screen().findViewById(R.id.startGame));
		waitFor(() -> saveFile().exists());
		drainTasks();
		// Tears the activity down fully, as when the process ends.
		controller.pause().stop().destroy();
		drainTasks();
		// a fresh process: no GameController has set the static game directory yet
		java.lang.reflect.Field gameDir = GameController.class.getDeclaredField("gameDir");
		gameDir.setAccessible(true);
		gameDir.set(null, null);

		startApp();
		click(R.id.resumeGame);
		// The restore is asynchronous; circle cells appear once the saved layout 2 is rebuilt.
		waitFor(() -> cells()[0] instanceof CircleCellView);
		CellView[] c = cells();
		assertArrayEquals(images, imageIds(c));
		int matched = 0;
		for (CellView cell : c) {
			if (!cell.isEnabled()) {
				matched++;
				assertEquals(View.VISIBLE, cell.getImage().getVisibility());
			}
		}
		// Two matched pairs make four disabled cells, each showing its face.
		assertEquals(4, matched);
		assertEquals("2", text(R.id.true_text));
		assertEquals("1", text(R.id.false_text));
		assertEquals("74", text(R.id.score_text));
		assertEquals(time, text(R.id.time_text));
		matchPair();
		assertEquals("86", text(R.id.score_text));
		advance(5000);
		// The restored clock keeps running from the saved time.
		assertTrue(seconds() >= toSeconds(time) + 5);
	}

	// ---- rules

	@Test
	public void rules_scoreAndBonuses() throws Exception {
		settings().setSelectedLayout(4); // credit 4
		// The first pair with no miss before it scores 16 + 50 = 66.
		settings().setSelectedSet(3); // credit 3: 12 / 2 + 10 = 16 a pair
		startApp();
		click(R.id.startGame);
		matchPair();
		assertEquals("66", text(R.id.score_text));
		// A third tap before the compare delay settles the open pair at once and starts the next.
		CellView[] c = cells();
		// b is the first enabled cell after a whose image differs from a's, so tapping a and b is
		// a miss.
		int a = firstOpen(c, -1), b = a + 1;
		while (c[b].getImageId() == c[a].getImageId() || !c[b].isEnabled())
			b++;
		// third is an enabled cell other than a and b, tapped while a and b are still open.
		int third = firstOpen(c, a);
		while (third == b)
			third = firstOpen(c, third);
		tap(a);
		tap(b);
		tap(third);
		assertEquals("1", text(R.id.false_text));
		assertEquals(View.VISIBLE, c[third].getImage().getVisibility());
		// Matching third with its partner adds 16: 66 + 16 = 82.
		tap(partner(c, third));
		advance(1000);
		assertEquals("2", text(R.id.true_text));
		assertEquals("82", text(R.id.score_text));
		// Five more misses make six in total.
		for (int i = 0; i < 5; i++)
			miss();
		// Pushes the clock past a minute, so the time bonus is partly used up.
		advance(60000);
		while (matchPair())
			;
		// bonus: 250 - 6 * 100 / 12 = 200 for 6 misses, plus 250 - s * 100 / 60 for about 90 s
		int score1 = 82 + 10 * 16;
		assertEquals("" + score1, text(R.id.text_score));
		int s = seconds();
		assertTrue("a time bonus between 0 and 250", s > 60 && s < 150);
		// For example, 90 s and 6 misses give 100 + 200 = 300 bonus.
		int total1 = score1 + expectedBonus(s, 6);
		assertEquals("" + total1, text(R.id.text_score_total));

		click(R.id.new_game);
		for (int i = 0; i < 31; i++)
			miss(); // 250 - 31 * 100 / 12 < 0
		advance(200000); // 250 - 200 * 100 / 60 < 0
		while (matchPair())
			;
		assertEquals("0", text(R.id.text_score_bonus));
		assertEquals("192", text(R.id.text_score_total)); // 12 x 16, no +50 after the misses
		// The player's lifetime score sums both wins.
		assertEquals(total1 + 192, settings().getPlayer().getScore().intValue());
		// Both wins fall on the same day, so they share one row holding their sum.
		assertEquals("" + today() + "=" + (total1 + 192), scoresRows());
	}

	@Test
	public void rules_clockCountsTenMinutesOfPlayAndTimeOverDeletesSave() throws Exception {
		startApp();
		click(R.id.startGame);
		tap(0);
		advance(65000);
		// 65 s after the first tap the clock shows 01:05, or 01:06 if a tick lands at the edge.
		assertTrue(text(R.id.time_text), text(R.id.time_text).matches("01:0[5-6]"));
		controller.pause(); // the app paused stops the clock and saves
		waitFor(() -> saveFile().exists());
		// Twenty minutes while the app is paused must not end the game.
		advance(20 * 60 * 1000);
		assertEquals(View.GONE, screen().findViewById(R.id.game_over).getVisibility());
		controller.resume();
		// Runs to 10 s short of the limit: 65 s before the pause plus 525 s after it gives 590 s,
		// shown as 09:50.
		advance(10 * 60 * 1000 - 65000 - 10000);
		assertEquals(View.GONE, screen().findViewById(R.id.game_over).getVisibility());
		assertTrue(text(R.id.time_text), text(R.id.time_text).startsWith("09:5"));
		advance(15000);
		// Another 15 s passes ten minutes, and the game ends with the clock held at 10:00.
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals("10:00", text(R.id.time_text));
		waitFor(() -> !saveFile().exists());
		// After time over the clock stays at 10:00.
		advance(60000);
		assertEquals("10:00", text(R.id.time_text));
	}

	@Test
	public void rules_saveFileRoundTripInNewActivity() throws Exception {
		settings().setSelectedLayout(1); // credit 2
		// The first pair scores 13 + 50 = 63.
		settings().setSelectedSet(3); // credit 3: 6 / 2 + 10 = 13 a pair
		startApp();
		click(R.id.startGame);
		matchPair();
		miss();
		advance(40000);
		String time = text(R.id.time_text);
		int[] images = imageIds(cells());
		boolean[] enabled = enabled(cells());
		controller.pause().stop().destroy();
		drainTasks();
		// Changing the settings shows that resume uses the saved layout and set, not the current
		// choice.
		settings().setSelectedLayout(0);
		settings().setSelectedSet(0);

		startApp();
		click(R.id.resumeGame);
		// The restore is asynchronous; the match counter shows once the saved state is loaded.
		waitFor(() -> "1".equals(text(R.id.true_text)));
		CellView[] c = cells();
		assertEquals(CellView.class, c[0].getClass());
		// Square cells with spacers show that the saved layout 1 was used.
		assertTrue(hasSpacer(board()));
		assertArrayEquals(images, imageIds(c));
		assertArrayEquals(enabled, enabled(c));
		assertEquals("1", text(R.id.false_text));
		assertEquals("63", text(R.id.score_text));
		assertEquals(time, text(R.id.time_text));
		while (matchPair())
			;
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals("206", text(R.id.text_score)); // 63 + 11 x 13
		assertTrue(seconds() >= toSeconds(time));
		assertEquals("" + (206 + expectedBonus(seconds(), 1)), text(R.id.text_score_total));

		click(R.id.new_game); // the restored layout and set, not the settings'
		assertTrue(hasSpacer(board()));
		// Set 3's images are named flags_, so the new game keeps the restored set.
		assertTrue(activity.getResources().getResourceEntryName(cells()[0].getImageId()).startsWith("flags_"));
	}

	/** Mend 1: back to home makes home the current view, so an app pause leaves the game alone. */
	@Test
	public void rules_appPauseOnHomeAfterGameKeepsSavedGame() throws Exception {
		startApp();
		click(R.id.startGame);
		matchPair();
		// Going back home from a game saves it.
		back();
		waitFor(() -> saveFile().exists());
		controller.pause().resume();
		// Eleven minutes would pass the ten-minute limit if the game clock were still running.
		advance(11 * 60 * 1000);
		drainTasks();
		assertTrue("saved game kept", saveFile().exists());
		assertNotNull("home still shown", screen().findViewById(R.id.startGame));
		click(R.id.resumeGame);
		// The resumed game brings back the one matched pair, worth 60.
		waitFor(() -> "60".equals(text(R.id.score_text)));
		assertEquals(View.GONE, screen().findViewById(R.id.game_over).getVisibility());
	}

	/** A game the player paused stays paused, its clock stopped, while the app is away. */
	@Test
	public void rules_pausedGameStaysPausedWhileAppIsAway() throws Exception {
		startApp();
		click(R.id.startGame);
		matchPair();
		advance(5000);
		// The player pauses before the app is paused, and that pause must survive the app's
		// resume.
		click(R.id.game_pause);
		String time = text(R.id.time_text);
		controller.pause();
		advance(11 * 60 * 1000);
		controller.resume();
		assertEquals(View.GONE, screen().findViewById(R.id.game_over).getVisibility());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.game_paused_label).getVisibility());
		assertEquals(time, text(R.id.time_text));
		drainTasks();
		assertTrue("saved game kept", saveFile().exists());
		click(R.id.game_pause);
		assertEquals(View.VISIBLE, board().getVisibility());
		assertTrue(matchPair());
	}

	/** Mend 2: a selected set past the last one (a contacts-era index) falls back to set 0. */
	@Test
	public void rules_selectedSetPastLastFallsBackToFirst() {
		startApp();
		// An index one past the last set.
		settings().setSelectedSet(Constants.sets.length);
		click(R.id.startGame);
		for (CellView c : cells())
			assertTrue(activity.getResources().getResourceEntryName(c.getImageId()).startsWith("fruits_"));
		assertTrue(matchPair());
		assertEquals("60", text(R.id.score_text)); // set 0 credit 1
	}

	// ---- helpers

	private Settings settings() {
		// The app holds one settings object shared across activities, so changes made here reach
		// the game.
		return (Settings) MemoryTestProApp.settings();
	}

	private Vibrator vibrator() {
		return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private File saveFile() {
		// The save sits at a fixed path under the app's files directory.
		return new File(activity.getFilesDir(), "game/game_v4.save");
	}

	/** Waits until the engine's task thread has run everything queued so far. */
	private void drainTasks() throws Exception {
		// The marker task sets the flag on the task thread; AtomicBoolean makes that write visible
		// to the polling test thread.
		final AtomicBoolean done = new AtomicBoolean();
		((MemoryTestProApp) activity.getApplication()).addTask(new BaseTask() {
			@Override
			protected void onRun() {
				done.set(true);
			}
		});
		waitFor(() -> done.get());
	}

	private void advance(long ms) {
		// Runs every main-looper task due within ms and moves the simulated clock by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private int seconds() {
		return toSeconds(text(R.id.time_text));
	}

	private static int toSeconds(String mmss) {
		// Reads a two-digit "mm:ss" string: "01:05" gives 65.
		return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
	}

	private static int expectedBonus(int seconds, int misses) {
		// Each half is floored at 0 and uses integer division; for example, 90 s and 6 misses give
		// (250 - 150) + (250 - 50) = 300.
		return Math.max(0, 250 - seconds * 100 / 60) + Math.max(0, 250 - misses * 100 / 12);
	}

	private ViewGroup board() {
		return (ViewGroup) screen().findViewById(R.id.game_board);
	}

	private CellView[] cells() {
		// The slot is the cell's view id, so cells()[i] is the cell with id i; an id outside 0 to
		// 23 would throw.
		CellView[] cells = new CellView[24];
		collect(board(), cells);
		return cells;
	}

	private static void collect(View v, CellView[] cells) {
		// Does not look inside a CellView, so views within a cell are never collected.
		if (v instanceof CellView) {
			cells[v.getId()] = (CellView) v;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), cells);
		}
	}

	/** The staggered layouts shift rows with plain spacer views. */
	private static boolean hasSpacer(View v) {
		// Matches the exact View class only, so subclasses such as text or image views do not
		// count as spacers.
		if (v.getClass() == View.class)
			return true;
		if (v instanceof ViewGroup && !(v instanceof CellView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasSpacer(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	private static int countImage(CellView[] cells, int imageId) {
		int n = 0;
		for (CellView c : cells)
			if (c.getImageId() == imageId)
				n++;
		return n;
	}

	private static int[] imageIds(CellView[] cells) {
		int[] ids = new int[cells.length];
		for (int i = 0; i < cells.length; i++)
			ids[i] = cells[i].getImageId();
		return ids;
	}

	private static boolean[] enabled(CellView[] cells) {
		boolean[] e = new boolean[cells.length];
		for (int i = 0; i < cells.length; i++)
			e[i] = cells[i].isEnabled();
		return e;
	}

	private static int partner(CellView[] c, int i) {
		for (int j = 0; j < c.length; j++)
			if (j != i && c[j].getImageId() == c[i].getImageId())
				return j;
		// Every cell is meant to have a partner, so none found fails the test.
		throw new AssertionError("no partner");
	}

	/** The first unmatched cell after index from. */
	private static int firstOpen(CellView[] c, int from) {
		// A from of -1 starts the search at cell 0; -1 is returned when no enabled cell follows.
		for (int i = from + 1; i < c.length; i++)
			if (c[i].isEnabled())
				return i;
		return -1;
	}

	/** A user's tap on a face-down cell. */
	private void tap(int i) {
		View back = cells()[i].findViewById(R.id.back_image);
		// The back image is shown and clickable only while the cell is face down and unmatched.
		assertTrue("cell " + i + " can be tapped", back.isShown() && back.isClickable());
		back.performClick();
		// Runs the work the click posted so the flip shows before the next assertion.
		idle();
	}

	/** Taps the first unmatched pair and waits out the compare delay; false when none is left. */
	private boolean matchPair() {
		CellView[] c = cells();
		int a = firstOpen(c, -1);
		if (a < 0)
			return false;
		tap(a);
		tap(partner(c, a));
		advance(1000);
		return true;
	}

	/** Taps two unmatched cells with different images and waits out the compare delay. */
	private int[] miss() {
		CellView[] c = cells();
		// Needs at least two unmatched pairs; with one left, firstOpen returns -1 and the array
		// index throws.
		int a = firstOpen(c, -1), b = firstOpen(c, a);
		while (c[b].getImageId() == c[a].getImageId())
			b = firstOpen(c, b);
		tap(a);
		tap(b);
		advance(1000);
		return new int[] { a, b };
	}

	private static long today() {
		Calendar cal = Calendar.getInstance();
		// Clears the time of day, giving local midnight of today in milliseconds.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** This player's rows in the scores table as date=score, through the content provider. */
	private String scoresRows() {
		Cursor cursor = activity.getContentResolver().query(DBStore.Data.Scores.EXTERNAL_CONTENT_URI, null,
				"player_id=?", new String[] { settings().getDeviceId() }, null);
		StringBuilder sb = new StringBuilder();
		// Joins the rows as date=score separated by commas; no rows gives an empty string.
		while (cursor.moveToNext())
			sb.append(sb.length() > 0 ? "," : "").append(cursor.getLong(cursor.getColumnIndex("date")))
					.append("=").append(cursor.getInt(cursor.getColumnIndex("score")));
		cursor.close();
		return sb.toString();
	}
}
