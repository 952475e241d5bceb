/*
 * Runs one memory-matching board of 24 cards, made of 12 image pairs: it builds the game screen,
 * shuffles the pairs into the cells, and turns card clicks into match checks, score and a
 * ten-minute countdown. Cell clicks arrive at UiHandler as ON_CLICK messages. onClick(Integer)
 * records the first and second card, and conceal, run after a 900 ms timer or on a third click,
 * counts a hit or a miss and ends the game after 12 matches. Loading, saving and deleting the save
 * file go through a command queue in GameFileOperationsTask, and restoreGame must read fields in
 * exactly the order saveGame writes them. Pause, onPause/onResume and the full-page ad callback
 * stop and restart the timer, carrying the elapsed time in beginTimerValue.
 */
package com.selmetec.MemoryTestPro.controllers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.agilefusion.game.AgileFusionApplication;
import com.agilefusion.game.ads.IFullPageAdHiddenCallback;
import com.agilefusion.game.data.AppData;
import com.agilefusion.game.engine.SoundEngine;
import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.data.GameData;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.ContactExtractor;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.http.SyncPlayerInfoTask;
import com.selmetec.MemoryTestPro.http.UploadMyScoreTask;
import com.selmetec.MemoryTestPro.utils.IOUtils;
import com.selmetec.MemoryTestPro.views.CellView;
import com.selmetec.MemoryTestPro.views.DefaultViewHolder;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

/**
 * Owns the game screen across the DefaultViewHolder callbacks; initialize must run before show,
 * and the inherited data must hold a GameData when show is called.
 */
public class GameController extends DefaultViewHolder implements OnClickListener, IFullPageAdHiddenCallback {

	private static final String TAG = GameController.class.getSimpleName();

	private static final String CATEGORY = "game";

	/**
	 * Lives inside gameDir; haveSaveGameFile rebuilds the same path by hand, so both must change
	 * together.
	 */
	private static final String SAVE_GAME_FILE = "game_v4.save";
	/**
	 * Static and set only by initialize; the file task reads it, so no load, save or delete may be
	 * queued before initialize has run.
	 */
	private static File gameDir;

	/**
	 * Shared by the board shuffle, the contact-photo shuffle and the choice of flip sound.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	public static final int IMAGES_COUNT = 12;
	/**
	 * Must differ from CellView.ON_CLICK because both codes are handled by the same switch in
	 * UiHandler.
	 */
	private static final int CMD_POPULATE_GAME_UI = 400;

	private MemoryTestPro ctx;

	private View gameView;
	private TextView trueText;
	private TextView falseText;
	private TextView scoreText;
	private TextView timerText;
	private TextView gamePausedLabel;
	private Button pauseButton;
	private ImgLabelButton newGameButton;
	private ViewGroup gameOverView;
	private Vibrator vibrator;

	/**
	 * Elapsed play time in ms banked before the current mainTimer run; pauseGame and restoreGame
	 * set it, and createTimer counts down only what is left of TIME_FOR_LEVEL.
	 */
	private long beginTimerValue;
	/**
	 * Total elapsed ms including the current run; it is what saveGame stores and what
	 * calcAndSetScore turns into the time bonus.
	 */
	private long curTimerValue;
	private static final int TIME_FOR_LEVEL = 1000 * 60 * 10; // 10 min

	private int currentScore;
	/**
	 * True until the first card click of a new or restored game, so the countdown starts on that
	 * click rather than when the board is shown.
	 */
	private boolean firstClick;

	/**
	 * Built with the no-argument Handler constructor, so it runs its messages on the looper of the
	 * thread that creates this controller.
	 */
	private Handler uihandler = new UiHandler();

	/**
	 * Delays the resolution of a two-card pair by 900 ms so the player can see both faces.
	 */
	private CountDownTimer concealTimer;
	private CountDownTimer mainTimer;

	private GameFileOperationsTask fileOperationsTask;

	/**
	 * Starts at construction time, so the first score sync after a game can happen only seven
	 * minutes later.
	 */
	private long lastSyncTime = System.currentTimeMillis();
	private View scoreContainer;
	private ViewGroup boardViewContainer;
	private ViewGroup boardView;
	/**
	 * Fades the board out on pause; its listener then sets the container to GONE, and resumeGame
	 * clears the animation and makes it VISIBLE again.
	 */
	private Animation gameFadeOutAnimation;

	public GameController(Handler handler) {
		super(handler);
	}

	@Override
	public View getView() {
		return gameView;
	}

	@Override
	public void initialize(Activity ctx) {
		this.ctx = (MemoryTestPro) ctx;

		try {
			gameDir = new File(ctx.getFilesDir(), CATEGORY);
			if (!gameDir.exists()) {
				gameDir.mkdirs();
			}
		} catch (Throwable t) {
		}
		fileOperationsTask = new GameFileOperationsTask((MemoryTestProApp) ctx.getApplication());
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		View v = LayoutInflater.from(ctx).inflate(R.layout.game, null);
		gameView = v;

		timerText = (TextView) v.findViewById(R.id.time_text);
		falseText = (TextView) v.findViewById(R.id.false_text);
		trueText = (TextView) v.findViewById(R.id.true_text);
		scoreText = (TextView) v.findViewById(R.id.score_text);

		pauseButton = (Button) v.findViewById(R.id.game_pause);
		newGameButton = (ImgLabelButton) v.findViewById(R.id.new_game);
		gameOverView = (ViewGroup) v.findViewById(R.id.game_over);
		gamePausedLabel = (TextView) v.findViewById(R.id.game_paused_label);

		pauseButton.setOnClickListener(this);
		newGameButton.setOnClickListener(this);
		
		scoreContainer = v.findViewById(R.id.game_info);
		boardViewContainer = (ViewGroup) v.findViewById(R.id.game_board);
		
		gameFadeOutAnimation = AnimationUtils.loadAnimation(ctx, R.anim.ad_fade_out);
		// Hides the board only once the fade has finished, so the fade itself stays visible.
		gameFadeOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				boardViewContainer.setVisibility(View.GONE);
			}
		});
	}

	
	protected boolean isShown;
	/**
	 * Index into Constants.supported_layouts and the per-layout credit, sound and animation
	 * tables.
	 */
	private int currentLayout;
	/**
	 * Key into the images map and into Constants.sets_credit.
	 */
	private int currentSet;
	/**
	 * Number of mismatched pairs; a non-zero value also stops the 50-point clean-play bonus.
	 */
	private int negativeCounter;
	/**
	 * Number of matched pairs, shown as the "true" counter.
	 */
	private int positiveCounter;
	@Override
	public void show(boolean back) {		
		isShown = true;
		ctx.gameplayStarted();
		GameData gameData = (GameData) data;
		int origlayout = gameData.selectedLayout;		
		currentLayout = origlayout;
		if(currentLayout < 0 || currentLayout > Constants.supported_layouts.length - 1) {			
			currentLayout = 0;
		}
		// inflate with a root attaches the layout and returns the root, so boardView ends up as
		// the container itself and the cell lookups search inside it.
		boardViewContainer.removeAllViewsInLayout();
		boardView = (ViewGroup) LayoutInflater.from(ctx).inflate(Constants.supported_layouts[currentLayout], boardViewContainer);
		boardViewContainer.setVisibility(View.VISIBLE);
		gamePausedLabel.setVisibility(View.GONE);
		
		initCells(origlayout);
		currentSet = gameData.selectedSet;
		if(currentSet < 0 || currentSet > Constants.sets.length - 1) {			
			currentSet = 0;
		}
		// The set list is refilled on every show; when the contacts set list is in use, the
		// placeholder set takes key 7 and shifts every later set up by one.
		loadLevels(Constants.sets == Constants.sets_with_contacts );
		
		// Two copies of the set's 12 ids fill the 24 slots, so each image appears exactly twice
		// before the shuffle.
		System.arraycopy(images.get(currentSet), 0, currentGame, 0, IMAGES_COUNT);
		System.arraycopy(images.get(currentSet), 0, currentGame, IMAGES_COUNT, IMAGES_COUNT);
		if (isPhotoSet()) {

			// For the contact set the slots hold photo indices 0..11 instead of drawable ids,
			// again twice each.
			for (int i = 0; i < IMAGES_COUNT; i++) {
				currentGame[i] = i;
				currentGame[i + IMAGES_COUNT] = i;
			}
		}
		
		// The load runs later on the file task; restoreGame then posts CMD_POPULATE_GAME_UI, which
		// rebuilds the board with the restored layout.
		if (gameData.load) {
			loadGameFromFile();			
			animCells(origlayout);
		} else {
			newGame();
			// When startingNewGame returns true the score header is hidden;
			// onFullPageAutomaticallyHidden shows it again.
			if(ctx.startingNewGame(this)) {
				hideHeaderButtons();
			}			
		}
		gameOverView.setVisibility(View.GONE);
	}

	private void animCells(int origlayout) {
		// Plays a staggered entry animation and keeps every cell unclickable until the cell with
		// the latest start offset finishes.
		startAnimationActive = true;
		setAllCellClickable(false);
		AnimationListener animationListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {			
			}

			@Override
			public void onAnimationRepeat(Animation animation) {		
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimationActive = false;
				setAllCellClickable(true);
			}
		};
		int animId = Constants.layouts_anim[origlayout];
		int count = cells.length;
		int multiplier = 100; // delay step between consecutive cells
		for (int i=count-1;i>=0;i--) { // start with the highest index
		    CellView cell = cells[i];
		    Animation cellAnim = AnimationUtils.loadAnimation(ctx, animId);
		    // Offset is (24 - i) * 100 ms, so cell 23 starts at 100 ms and cell 0 last at 2400 ms,
		    // which is why cell 0 carries the re-enable listener.
		    cellAnim.setStartOffset((count-i)*multiplier);
		    cellAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {		
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {			
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Layouts 0 to 4 get a sound as each cell lands; other layouts stay silent.
					switch(currentLayout) {
					case 0:
					case 1:
						SoundEngine.getInstance().playSFX(R.raw.cardswipe1);
						break;
					case 2:
					case 3:
						SoundEngine.getInstance().playSFX(R.raw.singlecoin5);
						break;
					case 4:
						SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
						break;
				    default:
				    	break;		
					}
				}
			});
		    
		    // For the triangle animation, even cells use the opposite animation with offset i *
		    // 100, so cell 0 starts at 0 ms, and the latest start is cell 1 at (24 - 1) * 100 =
		    // 2300 ms.
		    if(animId == R.anim.triangles_start_anim  && i % 2 == 0) {
		    	Animation an = AnimationUtils.loadAnimation(ctx, R.anim.trianlges_start_anim_opposite);
		    	an.setStartOffset(i * multiplier);
		    	cell.setAnimation(an);
		    } else {
		    	cell.setAnimation(cellAnim);
		    }
		}
		
		if(animId == R.anim.triangles_start_anim) { // hack for listener
			// An Animation keeps one listener, so this replaces the landing-sound listener on the
			// chosen cell with the one that re-enables clicks.
			cells[1].getAnimation().setAnimationListener(animationListener);
		} else {
			cells[0].getAnimation().setAnimationListener(animationListener);
		}
		
	}

	/**
	 * Opens a market search for the given package; the new-task flag lets the intent start from
	 * this context.
	 */
	protected void launchMarketSearch(AppData application) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + application.appPackage));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (Throwable t) {
			// no market app found
		}

	}
	
	
	@Override
	public void onFullPageAutomaticallyHidden() {
		animCells(currentLayout);
		if(scoreContainer.getVisibility() != View.VISIBLE) {
			scoreContainer.setVisibility(View.VISIBLE);
		}
		
	}
	
	////////////////////////////////
	// GAME LOGIC
	//////////////////////////////

	public static final byte LOAD = 1;
	/**
	 * LOAD, DELETE and SAVE are the command codes queued on GameFileOperationsTask; only their
	 * being distinct matters.
	 */
	public static final byte DELETE = 2;
	public static final byte SAVE = 3;

	/**
	 * Serializes file work for the save game on a task handed to the application, so loads, saves
	 * and deletes never overlap.
	 */
	private class GameFileOperationsTask extends BaseTask {

		private final MemoryTestProApp app;
		/**
		 * Pending commands; every read or write of it is done while holding its lock.
		 */
		private ArrayList<Byte> queue = new ArrayList<Byte>();
		/**
		 * True while onRun drains the queue; setState uses it to decide whether older pending
		 * commands may be dropped.
		 */
		private boolean isRunning;

		public GameFileOperationsTask(MemoryTestProApp app) {
			this.app = app;
		}

		/**
		 * Runs queued commands one at a time, in the order added: each loads, deletes or saves the
		 * game file.
		 */
		@Override
		protected void onRun() throws Throwable {
			isRunning = true;
			try {
				while (true) {
					Byte cmd;
					// Unlocked quick exit; the check is repeated under the lock because setState
					// may change the queue in between.
					if (queue.isEmpty()) {
						break;
					}

					synchronized (queue) {
						if (queue.isEmpty()) {
							break;
						}
						cmd = queue.remove(0);
					}
					if (cmd == null) {
						break;
					}
					switch (cmd) {
					case LOAD:
						FileInputStream fis = null;
						DataInputStream dis = null;
						try {
							// A missing file is not an error, and restoreGame then never runs.
							File f = new File(gameDir, SAVE_GAME_FILE);
							if (f.exists()) {
								fis = new FileInputStream(f);
								dis = new DataInputStream(fis);
								restoreGame(dis);
							}
						} catch (Throwable t) {
							Log.w(TAG, "error loading game", t);
						} finally {
							IOUtils.closeQuietly(dis);
							IOUtils.closeQuietly(fis);
						}
						break;
					case DELETE:
						File f = new File(gameDir, SAVE_GAME_FILE);
						if (f.exists()) {
							// deletion failure is ignored
							f.delete();
						}
						break;
					case SAVE:
						FileOutputStream fos = null;
						DataOutputStream dos = null;
						try {
							boolean success = true;
							// mkdir creates one level only; if it fails, nothing is written.
							if (!gameDir.exists()) {
								success = gameDir.mkdir();
							}

							if (success) {
								File file = new File(gameDir, SAVE_GAME_FILE);
								// createNewFile does nothing for an existing file, and the
								// FileOutputStream then truncates it before saveGame writes.
								file.createNewFile();
								fos = new FileOutputStream(file);
								dos = new DataOutputStream(fos);
								saveGame(dos);
							}
							break;
						} catch (Throwable t) {
							Log.w(TAG, "error saving game", t);
						} finally {
							IOUtils.closeQuietly(dos);
							IOUtils.closeQuietly(fos);
						}
					}
				}
			} catch (Throwable t) {

			} finally {
				isRunning = false;
			}
		}

		/**
		 * A command already queued is not added again, and no new task is handed over. While the
		 * task is idle, older pending commands are dropped, so queue [SAVE] followed by DELETE
		 * becomes [DELETE].
		 */
		void setState(Byte cmd) {
			synchronized (queue) {
				if (queue.contains(cmd))
					return;
				if (!isRunning) {
					queue.clear();
				}
				queue.add(cmd);
			}
			app.addTask(this);
		}
	}

	/**
	 * Static check usable before initialize; it builds the same files/game path that initialize
	 * creates.
	 */
	public static boolean haveSaveGameFile(Context ctx) {
		File file = new File(new File(ctx.getFilesDir(), CATEGORY), SAVE_GAME_FILE);
		return file.exists();
	}

	public void deleteSaveGameFile() {
		fileOperationsTask.setState(DELETE);
	}

	public void loadGameFromFile() {
		fileOperationsTask.setState(LOAD);
	}

	public void saveGameToFile() {
		// Skipped once the game has ended, so a finished game is not written back after gameOver
		// deleted its file.
		if(!isGameFinish) {
			fileOperationsTask.setState(SAVE);
		}		
	}

	/**
	 * Format: 24 slot ints, layout, set, misses, matches, elapsed ms as a long, score, then one
	 * enabled flag per cell; restoreGame reads the same sequence.
	 */
	private void saveGame(DataOutputStream dos) {
		int i;
		int count = currentGame.length;
		try {
			for (i = 0; i < count; i++) {
				dos.writeInt(currentGame[i]);
			}
			dos.writeInt(currentLayout);
			dos.writeInt(currentSet);
			dos.writeInt(negativeCounter);
			dos.writeInt(positiveCounter);
			dos.writeLong(curTimerValue);
			dos.writeInt(currentScore);
			
			count = cells.length;
			for(i = 0; i < count; i++) {
				dos.writeBoolean(cells[i].isEnabled());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void restoreGame(DataInputStream dis) {
		// Rebuilds the controller state from the saved stream and replaces data with a GameData
		// that holds the restored layout and set. Elapsed time goes into both timer fields, so the
		// next click counts down only the remaining time. The UI is rebuilt through the handler.
		int i;
		int count = currentGame.length;
		try {
			firstClick = true;
			isGameFinish = false;
			for (i = 0; i < count; i++) {
				currentGame[i] = dis.readInt();
			}
			currentLayout = dis.readInt(); // current layout
			currentSet = dis.readInt(); // current set
			// A fresh GameData is used; it carries only the restored layout and set.
			data = new GameData();
			((GameData)data).selectedLayout = currentLayout;
			((GameData)data).selectedSet = currentSet;
			
			matchedPairs = 0;
			openCards = 0;
			negativeCounter = dis.readInt();
			// matchedPairs ends the game at IMAGES_COUNT, so it is restored from the match count.
			positiveCounter = matchedPairs = dis.readInt();
			curTimerValue = beginTimerValue = dis.readLong();
			currentScore = dis.readInt();
			isGamePaused = false;
			// Sized from the current cells array, so the saved flag count must match the 24 cells.
			boolean[] cellsEnabled = new boolean[cells.length];
			count = cells.length;
			for(i = 0; i < count; i++) {
				cellsEnabled[i] = dis.readBoolean();
			}
			Message msg = uihandler.obtainMessage(CMD_POPULATE_GAME_UI, cellsEnabled);
			msg.sendToTarget();
			cancelMainTimer();
			if (concealTimer != null) {
				concealTimer.cancel();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Key of the contact-photo set; loadLevels sets it to the position where that set is inserted.
	 */
	private int contactsIndex = 7;
	/**
	 * Set number to its 12 drawable ids, filled by loadLevels.
	 */
	private SparseArray<Integer[]> images = new SparseArray<Integer[]>();
	/**
	 * Slot i holds the value shown by cells[i]: a drawable id, or a contact photo index for the
	 * contact set.
	 */
	private Integer[] currentGame = new Integer[IMAGES_COUNT * 2];
	/**
	 * Cell slot 0..23; initCells also sets each view's id to its slot so clicks report the slot.
	 */
	private CellView[] cells = new CellView[IMAGES_COUNT * 2];
	
	private boolean isPhotoSet() {
		// True only when the contacts set list is active and the selected set is the placeholder
		// inserted for contacts.
		return Constants.sets == Constants.sets_with_contacts && currentSet == contactsIndex;
	}

	private boolean isGamePaused = false;
	private boolean isGameFinish = false;
	private boolean startAnimationActive = false;

	/**
	 * Shuffles the slots in place, resets every counter and the elapsed time, and stops both
	 * timers; the countdown starts later, on the first click.
	 */
	private void newGame() {
		MemoryTestProApp.trackEvent(CATEGORY, "startGame-l" + currentLayout + "-s" + currentSet);
		firstClick = true;
		isGameFinish = false;

		Arrays.sort(currentGame, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2) {
				// nextInt(5) gives 0..4, so the comparator answers 1 for 3 or 4 (two in five) and
				// -1 otherwise.
				return (random.nextInt(5) > 2) ? 1 : -1;
			}
		});

		if (isPhotoSet()) {
			// Reorders the contact photo array returned by ContactExtractor the same random way,
			// so the photo behind each index changes between games.
			Arrays.sort(ContactExtractor.getContactPhotos(), new Comparator<Bitmap>() {
				@Override
				public int compare(Bitmap object1, Bitmap object2) {
					return (random.nextInt(5) > 2) ? 1 : -1;
				}
			});
		}

		processCells();

		matchedPairs = 0;
		openCards = 0;

		beginTimerValue = 0;
		curTimerValue = 0;

		currentScore = 0;
		positiveCounter = 0;
		negativeCounter = 0;

		isGamePaused = false;

		setGUITexts();
		if (mainTimer != null) {
			cancelMainTimer();
		}
		if (concealTimer != null) {
			concealTimer.cancel();
		}
	}

	private void hideHeaderButtons() {
		scoreContainer.setVisibility(View.INVISIBLE);
	}

	private void setGUITexts() {
		// Called on every timer tick, so it also hides the game-over view each second while a game
		// runs.
		scoreText.setText("" + currentScore);
		trueText.setText("" + positiveCounter);
		falseText.setText("" + negativeCounter);
		timerText.setText(formatTime(curTimerValue / 1000));
		pauseButton.setText(isGamePaused ? R.string.resume : R.string.pause);
		gameOverView.setVisibility(View.GONE);
	}

	/**
	 * Counts down totalMillis in 1 s ticks. Example: with 90000 ms banked the timer gets 510000;
	 * when 505000 ms remain, curTimerValue = 90000 + 510000 - 505000 = 95000.
	 */
	private void createTimer(long totalMillis) {
		cancelMainTimer();
		mainTimer = new CountDownTimer(totalMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				curTimerValue = beginTimerValue + totalMillis - millisUntilFinished;
				setGUITexts();
			}

			@Override
			public void onFinish() {
				gameOver(true);
				if (concealTimer != null) {
					concealTimer.cancel();
				}
				deleteSaveGameFile();
			}

		}.start();

	}

	/**
	 * Turns seconds into mm:ss with zero padding, for example 125 gives "02:05" and 600 gives
	 * "10:00".
	 */
	private String formatTime(long time) {
		long mins = time / 60;
		long secs = time - mins * 60;

		StringBuilder sb = new StringBuilder();
		sb.append(mins <= 9 ? "0" : "");
		sb.append(mins);
		sb.append(":");
		sb.append(secs <= 9 ? "0" : "");
		sb.append(secs);

		return sb.toString();
	}

	/**
	 * Integer division applies: if layout credit 3 and set credit 5, a match earns 15 / 2 + 10 =
	 * 17.
	 */
	public void incScore() {
		int layoutCredits = Constants.layouts_credit[currentLayout];
		int setCredits = Constants.sets_credit[currentSet];
		currentScore += ((layoutCredits * setCredits) / 2) + 10;
	}

	/**
	 * Awarded by correctOpen for each match made while no miss has been counted.
	 */
	public void incBonusScore() {
		currentScore += 50;
	}

	@Override
	public void onBack() {
		isShown = false;
		if (isGamePaused) {
			clickPauseButton(false);
		}

		cancelMainTimer();
		if (concealTimer != null) {
			concealTimer.cancel();
		}

		if (matchedPairs < IMAGES_COUNT) {
			saveGameToFile();
		}

	}

	/**
	 * Nulls the field as well, because onClick and pauseGame treat a null mainTimer as "not
	 * running".
	 */
	private void cancelMainTimer() {
		if (mainTimer != null) {
			mainTimer.cancel();
		}
		mainTimer = null;
	}

	/**
	 * Maps the layout's cell_1..cell_24 views to slots 0..23. When the layout index passes the
	 * range check, every cell gets drawables 0 and 1; otherwise even slots get 0 and 1 and odd
	 * slots get 2 and 3.
	 */
	private void initCells(int origlayout) {

		cells[0] = (CellView) boardView.findViewById(R.id.cell_1);
		cells[1] = (CellView) boardView.findViewById(R.id.cell_2);
		cells[2] = (CellView) boardView.findViewById(R.id.cell_3);
		cells[3] = (CellView) boardView.findViewById(R.id.cell_4);
		cells[4] = (CellView) boardView.findViewById(R.id.cell_5);
		cells[5] = (CellView) boardView.findViewById(R.id.cell_6);
		cells[6] = (CellView) boardView.findViewById(R.id.cell_7);
		cells[7] = (CellView) boardView.findViewById(R.id.cell_8);
		cells[8] = (CellView) boardView.findViewById(R.id.cell_9);
		cells[9] = (CellView) boardView.findViewById(R.id.cell_10);
		cells[10] = (CellView) boardView.findViewById(R.id.cell_11);
		cells[11] = (CellView) boardView.findViewById(R.id.cell_12);

		cells[12] = (CellView) boardView.findViewById(R.id.cell_13);
		cells[13] = (CellView) boardView.findViewById(R.id.cell_14);
		cells[14] = (CellView) boardView.findViewById(R.id.cell_15);
		cells[15] = (CellView) boardView.findViewById(R.id.cell_16);
		cells[16] = (CellView) boardView.findViewById(R.id.cell_17);
		cells[17] = (CellView) boardView.findViewById(R.id.cell_18);
		cells[18] = (CellView) boardView.findViewById(R.id.cell_19);
		cells[19] = (CellView) boardView.findViewById(R.id.cell_20);
		cells[20] = (CellView) boardView.findViewById(R.id.cell_21);
		cells[21] = (CellView) boardView.findViewById(R.id.cell_22);
		cells[22] = (CellView) boardView.findViewById(R.id.cell_23);
		cells[23] = (CellView) boardView.findViewById(R.id.cell_24);

		for (int i = 0; i < cells.length; ++i) {
			// Replaces the layout id with the slot index, which is what click messages carry back.
			cells[i].setId(i);
			cells[i].setHandler(uihandler);
			if(origlayout >= 0 && origlayout < Constants.layout_drawables.length - 1) {
				cells[i].setBackImage(Constants.layout_drawables[origlayout][0]);
				cells[i].setFrontImage(Constants.layout_drawables[origlayout][1]);
			} else {
				
				boolean top = (i % 2 ) == 0;
				if (top) {
					cells[i].setBackImage(Constants.layout_drawables[origlayout][0]);
					cells[i].setFrontImage(Constants.layout_drawables[origlayout][1]);
				} else {
					cells[i].setBackImage(Constants.layout_drawables[origlayout][2]);
					cells[i].setFrontImage(Constants.layout_drawables[origlayout][3]);
				}
			}
			
		}
	}

	private void setAllCellClickable(boolean value) {
		for (int i = 0; i < cells.length; i++) {
			cells[i].setClickable(value);
		}
	}

	/**
	 * Gives each cell its slot value and position; the contact set goes through setContact, every
	 * other set through setImage.
	 */
	private void processCells() {
		for (int i = 0; i < cells.length; ++i) {
			if (isPhotoSet()) {
				cells[i].setContact(currentGame[i], i);
			} else {
				cells[i].setImage(currentGame[i], i);
			}

		}
	}

	/**
	 * Fills the set map in a fixed order that defines set numbers 0 onward: 16 sets, or 17 when
	 * the contact placeholder is included at key 7. Constants.sets_credit is indexed by the same
	 * numbers.
	 */
	private void loadLevels(boolean withContacts) {
		int index = 0;
		this.images.put(index++, new Integer[] { R.drawable.fruits_1, R.drawable.fruits_2, R.drawable.fruits_3, R.drawable.fruits_4, R.drawable.fruits_5,
				R.drawable.fruits_6, R.drawable.fruits_7, R.drawable.fruits_8, R.drawable.fruits_9, R.drawable.fruits_10, R.drawable.fruits_11,
				R.drawable.fruits_12 });

		this.images.put(index++, new Integer[] { R.drawable.letters_1, R.drawable.letters_2, R.drawable.letters_3, R.drawable.letters_4,
				R.drawable.letters_5, R.drawable.letters_6, R.drawable.letters_7, R.drawable.letters_8, R.drawable.letters_9, R.drawable.letters_10,
				R.drawable.letters_11, R.drawable.letters_12 });

		this.images.put(index++, new Integer[] { R.drawable.numbers_1, R.drawable.numbers_2, R.drawable.numbers_3, R.drawable.numbers_4,
				R.drawable.numbers_5, R.drawable.numbers_6, R.drawable.numbers_7, R.drawable.numbers_8, R.drawable.numbers_9, R.drawable.numbers_10,
				R.drawable.numbers_11, R.drawable.numbers_12 });

		this.images.put(index++, new Integer[] { R.drawable.flags_1, R.drawable.flags_2, R.drawable.flags_3, R.drawable.flags_4, R.drawable.flags_5,
				R.drawable.flags_6, R.drawable.flags_7, R.drawable.flags_8, R.drawable.flags_9, R.drawable.flags_10, R.drawable.flags_11,
				R.drawable.flags_12 });

		this.images.put(index++, new Integer[] { R.drawable.flowers_1, R.drawable.flowers_2, R.drawable.flowers_3, R.drawable.flowers_4,
				R.drawable.flowers_5, R.drawable.flowers_6, R.drawable.flowers_7, R.drawable.flowers_8, R.drawable.flowers_9, R.drawable.flowers_10,
				R.drawable.flowers_11, R.drawable.flowers_12 });

		this.images.put(index++, new Integer[] { R.drawable.tetris_1, R.drawable.tetris_2, R.drawable.tetris_3, R.drawable.tetris_4, R.drawable.tetris_5,
				R.drawable.tetris_6, R.drawable.tetris_7, R.drawable.tetris_8, R.drawable.tetris_9, R.drawable.tetris_10, R.drawable.tetris_11,
				R.drawable.tetris_12 });

		this.images.put(index++, new Integer[] { R.drawable.toys_1, R.drawable.toys_2, R.drawable.toys_3, R.drawable.toys_4, R.drawable.toys_5,
				R.drawable.toys_6, R.drawable.toys_7, R.drawable.toys_8, R.drawable.toys_9, R.drawable.toys_10, R.drawable.toys_11, R.drawable.toys_12 });

		if (withContacts) {
			contactsIndex = index;
			// Placeholder ids only; the contact set's cells get their pictures through setContact.
			this.images.put(index++, new Integer[] { R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon,
					R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon, R.drawable.icon });
		}

		this.images.put(index++, new Integer[] { R.drawable.cards_1, R.drawable.cards_2, R.drawable.cards_3, R.drawable.cards_4, R.drawable.cards_5,
				R.drawable.cards_6, R.drawable.cards_7, R.drawable.cards_8, R.drawable.cards_9, R.drawable.cards_10, R.drawable.cards_11,
				R.drawable.cards_12 });

		this.images.put(index++, new Integer[] { R.drawable.zodiacsymbols_1, R.drawable.zodiacsymbols_2, R.drawable.zodiacsymbols_3,
				R.drawable.zodiacsymbols_4, R.drawable.zodiacsymbols_5, R.drawable.zodiacsymbols_6, R.drawable.zodiacsymbols_7,
				R.drawable.zodiacsymbols_8, R.drawable.zodiacsymbols_9, R.drawable.zodiacsymbols_10, R.drawable.zodiacsymbols_11,
				R.drawable.zodiacsymbols_12 });

		this.images.put(index++, new Integer[] { R.drawable.zodiacicons_1, R.drawable.zodiacicons_2, R.drawable.zodiacicons_3, R.drawable.zodiacicons_4,
				R.drawable.zodiacicons_5, R.drawable.zodiacicons_6, R.drawable.zodiacicons_7, R.drawable.zodiacicons_8, R.drawable.zodiacicons_9,
				R.drawable.zodiacicons_10, R.drawable.zodiacicons_11, R.drawable.zodiacicons_12 });

		this.images.put(index++, new Integer[] { R.drawable.chinese2_1, R.drawable.chinese2_2, R.drawable.chinese2_3, R.drawable.chinese2_4,
				R.drawable.chinese2_5, R.drawable.chinese2_6, R.drawable.chinese2_7, R.drawable.chinese2_8, R.drawable.chinese2_9,
				R.drawable.chinese2_10, R.drawable.chinese2_11, R.drawable.chinese2_12 });

		this.images.put(index++, new Integer[] { R.drawable.snowflakes_1, R.drawable.snowflakes_2, R.drawable.snowflakes_3, R.drawable.snowflakes_4,
				R.drawable.snowflakes_5, R.drawable.snowflakes_6, R.drawable.snowflakes_7, R.drawable.snowflakes_8, R.drawable.snowflakes_9,
				R.drawable.snowflakes_10, R.drawable.snowflakes_11, R.drawable.snowflakes_12 });

		this.images.put(index++, new Integer[] { R.drawable.knots_1, R.drawable.knots_2, R.drawable.knots_3, R.drawable.knots_4, R.drawable.knots_5,
				R.drawable.knots_6, R.drawable.knots_7, R.drawable.knots_8, R.drawable.knots_9, R.drawable.knots_10, R.drawable.knots_11,
				R.drawable.knots_12 });

		this.images.put(index++, new Integer[] { R.drawable.birds_1, R.drawable.birds_2, R.drawable.birds_3, R.drawable.birds_4, R.drawable.birds_5,
				R.drawable.birds_6, R.drawable.birds_7, R.drawable.birds_8, R.drawable.birds_9, R.drawable.birds_10, R.drawable.birds_11,
				R.drawable.birds_12 });

		this.images.put(index++, new Integer[] { R.drawable.circles_1, R.drawable.circles_2, R.drawable.circles_3, R.drawable.circles_4,
				R.drawable.circles_5, R.drawable.circles_6, R.drawable.circles_7, R.drawable.circles_8, R.drawable.circles_9, R.drawable.circles_10,
				R.drawable.circles_11, R.drawable.circles_12 });

		this.images.put(index++, new Integer[] { R.drawable.plants_1, R.drawable.plants_2, R.drawable.plants_3, R.drawable.plants_4, R.drawable.plants_5,
				R.drawable.plants_6, R.drawable.plants_7, R.drawable.plants_8, R.drawable.plants_9, R.drawable.plants_10, R.drawable.plants_11,
				R.drawable.plants_12 });

	}
	
	
	/**
	 * Matched pairs this game; conceal ends the game when it reaches IMAGES_COUNT.
	 */
	private int matchedPairs;
	/**
	 * Cards face up in the current pair: 0, 1 or 2.
	 */
	private int openCards;
	/**
	 * Slot of the first face-up card; it is compared with secondCell in conceal.
	 */
	private int firstCell;
	private int secondCell;

	public void playFlipSound() {
		// The remainder has magnitude below the array length, so its absolute value is always a
		// valid index.
		int idx = Math.abs(random.nextInt() % Constants.flipSound[currentLayout].length);
		SoundEngine.getInstance().playSFX(Constants.flipSound[currentLayout][idx]);
	}

	/**
	 * Handles a card click reported by a cell with its slot index. The first click starts the
	 * countdown for what is left, for example 600000 - 90000 = 510000 ms for a restored game.
	 */
	public void onClick(Integer id) {
		playFlipSound();
		if (firstClick) {
			firstClick = false;
			if (mainTimer == null) {
				createTimer(TIME_FOR_LEVEL - beginTimerValue);
			}
		}

		// A third click before the 900 ms delay fires settles the open pair at once. conceal
		// resets openCards, so this click becomes the first card of the next pair.
		if (openCards > 1) {
			if (concealTimer != null) {
				concealTimer.cancel();
			}
			conceal();
		}
		// With no card open this is the first card; otherwise it is the second one, and the pair
		// is settled after 900 ms.
		if (openCards == 0) {
			firstCell = id;
		} else {
			secondCell = id;
			if (concealTimer != null) {
				concealTimer.cancel();
			}
			concealTimer = new CountDownTimer(900, 900) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					conceal();
				}
			}.start();

		}
		openCards++;
	}

	/**
	 * Settles the open pair by comparing the cells' image ids: a miss flips both cards back, a
	 * match disables them. The game ends once all 12 pairs are matched.
	 */
	private void conceal() {
		openCards = 0;
		if (cells[firstCell].getImageId() != cells[secondCell].getImageId()) {
			incorrectOpen();
		} else {
			correctOpen();
		}
		if (matchedPairs >= IMAGES_COUNT) {
			gameOver(false);
		}
	}

	

	private void incorrectOpen() {
		// Both cards return to their backs, so the player must find them again.
		cells[firstCell].displayBack();
		cells[secondCell].displayBack();
		negativeCounter++;
		setGUITexts();
		// A 50 ms vibration marks a miss when vibration is enabled in the settings.
		if (AgileFusionApplication.settings().isVibrationEnabled()) {
			vibrator.vibrate(50);
		}
		SoundEngine.getInstance().playSFX(Constants.mismatchSound[currentLayout]);
		
	}

	private void correctOpen() {
		SoundEngine.getInstance().playSFX(Constants.matchSound[currentLayout]);
		cells[firstCell].cancelAllAnimations();
		cells[secondCell].cancelAllAnimations();
		// The fade-out on matched cells runs only on Eclair or later; the disabled state applies
		// on every version.
		if (Settings.isAtleastEclair()) {
			cells[firstCell].setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.cell_fade_in_out));
			cells[secondCell].setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.cell_fade_in_out));
		}
		cells[firstCell].setEnabled(false);
		cells[secondCell].setEnabled(false);
		positiveCounter++;
		incScore();
		// Checked after incScore, so every match gets the base points and clean play adds 50 on
		// top.
		if (negativeCounter == 0) {
			incBonusScore();
		}

		setGUITexts();
		// Incremented after the UI update; conceal reads it right after this method returns.
		matchedPairs++;
	}

	/**
	 * Stops both timers, shows the result with the final score, plays the win sound only for a
	 * win, and deletes the save so a finished game cannot be reloaded.
	 */
	private void gameOver(boolean timeover) {
		isGameFinish = true;
		if (concealTimer != null) {
			concealTimer.cancel();
		}
		cancelMainTimer();

		if (timeover) {
			// Set directly because the last tick can land short of the full ten minutes.
			timerText.setText("10:00");
			((TextView) gameOverView.findViewById(R.id.game_result)).setText(R.string.timeover_game);
		} else {
			((TextView) gameOverView.findViewById(R.id.game_result)).setText(R.string.win_game);
			MemoryTestProApp.trackEvent(CATEGORY, "endGame-l" + currentLayout + "-s" + currentSet);
		}

		calcAndSetScore(timeover);

		gameOverView.setVisibility(View.VISIBLE);
		gameOverView.setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.ad_fade_in));
		if (!timeover) {
			SoundEngine.getInstance().playSFX(Constants.winSound[currentLayout]);
		}

		deleteSaveGameFile();

	}

	/**
	 * The bonuses apply only to a win. Example: won at 90 s with 6 misses, timeBonus = 250 - 9000
	 * / 60 = 100 and openBonus = 250 - 600 / 12 = 200, so the bonus is 300. The time bonus stops
	 * at 150 s and the miss bonus at 30 misses.
	 */
	private void calcAndSetScore(boolean timeover) {
		int second = (int) (curTimerValue / 1000);
		int bonusScore = 0;
		int timeBonus = 250 - (second * 100 / 60);
		int openBonus = 250 - (negativeCounter * 100 / IMAGES_COUNT);
		if (!timeover) {
			if (timeBonus > 0) {
				bonusScore += timeBonus;
			}
			if (openBonus > 0) {
				bonusScore += openBonus;
			}
		}
		int totalScore = currentScore + bonusScore;
		((TextView) gameOverView.findViewById(R.id.text_score)).setText("" + currentScore);
		((TextView) gameOverView.findViewById(R.id.text_score_bonus)).setText("" + bonusScore);
		((TextView) gameOverView.findViewById(R.id.text_score_total)).setText("" + totalScore);

		Settings settings = (Settings) AgileFusionApplication.settings();
		// Only a win adds to the stored player total and to today's score row.
		if (!timeover) {
			int prevScore = settings.getPlayer().getScore();
			settings.getPlayer().setScore(prevScore + totalScore);
			settings.saveSettings();

			updateScoreDB(totalScore);
		}

		// Registered players sync at most once every seven minutes, after a win or a time-over
		// alike.
		if (settings.isRegistered()) {
			if (System.currentTimeMillis() - lastSyncTime >= 60000 * 7) {
				lastSyncTime = System.currentTimeMillis();
				((MemoryTestProApp) ctx.getApplication()).addTask(new SyncPlayerInfoTask());
				((MemoryTestProApp) ctx.getApplication()).addTask(new UploadMyScoreTask());
			}
		}
	}

	/**
	 * Adds addScore to this device's score row for today, where today is the local midnight of the
	 * current time. With a row holding 400, adding 300 stores 700. With no row, the count is 0,
	 * the update affects nothing and a new row is inserted.
	 */
	private void updateScoreDB(int addScore) {
		MemoryTestProApp app = (MemoryTestProApp) ctx.getApplication();
		Cursor cursor = null;
		Settings settings = (Settings) AgileFusionApplication.settings();
		try {
			long currMs = System.currentTimeMillis();
			// Drops the milliseconds so the date column matches rows written earlier the same day.
			currMs = currMs - (currMs % 1000);
			Date day = new Date(currMs);
			day.setMinutes(0);
			day.setHours(0);
			day.setSeconds(0);
			long date = day.getTime();
			Uri url = DBStore.Data.Scores.EXTERNAL_CONTENT_URI;
			cursor = app.getContentResolver().query(url, null, "player_id=? AND date=?",
					new String[] { settings.getDeviceId(), "" + date }, null);
			int toDayScore = 0;
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					toDayScore = cursor.getInt(cursor.getColumnIndex("score"));
				}
			}

			toDayScore += addScore;
			ContentValues values = new ContentValues();
			values.put("player_id", settings.getDeviceId());
			values.put("date", date);
			values.put("score", toDayScore);

			int updated = app.getContentResolver().update(url, values, "player_id=? AND date=?",
					new String[] { settings.getDeviceId(), "" + date });
			if (updated <= 0) {
				app.getContentResolver().insert(url, values);
			}

		} catch (Throwable t) {
			Log.w(TAG, "error saving today's score", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	///////////////////////////////////
	// BUTTONS
	/////////////////////////////////
	

	@Override
	public void onClick(View v) {
		// The new-game button reruns show, which reads the same data object, so its load flag
		// decides between a fresh shuffle and a reload.
		switch (v.getId()) {
		case R.id.game_pause:
			clickPauseButton(true);
			break;
		case R.id.new_game:
			show(true);
			break;
		}
	}

	/**
	 * Toggles pause by comparing the button label with the pause string, so the label is the real
	 * pause state; direct clicks also play a clock sound. Nothing happens once the game has ended.
	 */
	void clickPauseButton(boolean direct) {
		if(!isGameFinish) {
			if (pauseButton.getText().equals(ctx.getText(R.string.pause))) {
				isGamePaused = true;
			} else {
				isGamePaused = false;
			}
			if (isGamePaused) {
				if(direct) {
					SoundEngine.getInstance().playSFX(R.raw.clock1loopme_fadeout);
				}
				pauseGame(true);
			} else {
				if(direct) {
					SoundEngine.getInstance().playSFX(R.raw.clock1loopme_fadein);
				}
				resumeGame();
			}
		}
		
	}

	private void resumeGame() {

		// begin timers
		if (!firstClick) {
			createTimer(TIME_FOR_LEVEL - beginTimerValue);
		}

		MemoryTestProApp.trackEvent(CATEGORY, "resumeGame");
		pauseButton.setText(R.string.pause);
		ctx.gameResumed();

		boardViewContainer.clearAnimation();
		boardViewContainer.setVisibility(View.VISIBLE);
		gamePausedLabel.setVisibility(View.GONE);

	}

	/**
	 * Banks the elapsed time before cancelling, so the next timer starts from the remaining time.
	 * With ads set, it calls pausingGame and fades the board out; every call in this class passes
	 * true.
	 */
	private void pauseGame(boolean ads) {

		// stop timers
		if (mainTimer != null) {
			beginTimerValue = curTimerValue;
			cancelMainTimer();
		}

		MemoryTestProApp.trackEvent(CATEGORY, "pauseGame");
		gamePausedLabel.setVisibility(View.VISIBLE);
		pauseButton.setText(R.string.resume);
		if (ads) {
			ctx.pausingGame();
			boardViewContainer.clearAnimation();
			boardViewContainer.startAnimation(gameFadeOutAnimation);
		}
	}
	
	// Leaving the app pauses only a running game, and returning resumes only that one.
	private boolean pausedOnLeave;

	@Override
	public void onPause() {
		super.onPause();
		isShown = false;
		pausedOnLeave = !isGamePaused;
		if (pausedOnLeave)
			clickPauseButton(false);
		saveGameToFile();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isShown = true;
		if (pausedOnLeave)
			clickPauseButton(false);
	}

	/**
	 * Handles the two message kinds: rebuilding the board after a restore, and card clicks posted
	 * by cells.
	 */
	private class UiHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_POPULATE_GAME_UI:
				// Rebuilds from the restored layout and slots, then shows matched cells as backs
				// with a fade and disables them, as correctOpen left them.
				boardViewContainer.removeAllViewsInLayout();
				boardView = (ViewGroup) LayoutInflater.from(ctx).inflate(Constants.supported_layouts[currentLayout], boardViewContainer);
				initCells(currentLayout);
				processCells();
				setGUITexts();
				
				boolean[] cellsEnabled = (boolean[]) msg.obj;
				for(int i = 0; i < cellsEnabled.length; i++) {
					boolean enabled = cellsEnabled[i];
					if(!enabled) {
						cells[i].displayBack();
					    cells[i].setAnimation(AnimationUtils.loadAnimation(ctx, R.anim.cell_fade_in_out));
					} 
					cells[i].setEnabled(enabled);
				}
				
				break;
			// Cells post their slot index, which becomes firstCell or secondCell in onClick.
			case CellView.ON_CLICK:
				GameController.this.onClick((Integer) msg.obj);
				break;
			}
		}
	}

}
