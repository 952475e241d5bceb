/*
 * Builds the high-score menu with four buttons and turns each tap into messages for the handler
 * passed to the constructor. initialize must run before show or onClick, because it inflates the
 * view, loads both slide animations and wires the buttons. show queues a top-players sync task on
 * the application and, on the first forward show, slides the buttons in from alternating sides.
 * Each tap logs a page name and then asks the handler to switch screens.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.http.SyncTopPlayersTask;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

public class HighscoreMainViewHolder extends DefaultViewHolder implements
	View.OnClickListener {

    private View view;
    private Activity ctx;
    private ImgLabelButton national;
    private ImgLabelButton international;
    private ImgLabelButton mine;
    private ImgLabelButton topstars;
    private Animation slideLeftInAnimation;
    private Animation slideRightInAnimation;
    /**
     * Cleared only in the forward branch of show, so every back show before the first forward show
     * also queues a sync.
     */
    private boolean firstTime = true;
    /**
     * Set at construction, so the seven-minute interval counts from then until the first sync, and
     * after that from each queued sync.
     */
    private long lastSyncTime = System.currentTimeMillis();

    public HighscoreMainViewHolder(Handler responsehandler) {
	super(responsehandler);
    }

    @Override
    public View getView() {
	return view;
    }

    @Override
    public void initialize(Activity ctx) {
	this.ctx = ctx;
	slideLeftInAnimation = AnimationUtils.loadAnimation(ctx,
		R.anim.my_slide_left_in);
	slideRightInAnimation = AnimationUtils.loadAnimation(ctx,
		R.anim.my_slide_right_in);
	// Sets the length to 700 ms, replacing the length given in the animation resources.
	slideLeftInAnimation.setDuration(700);
	slideRightInAnimation.setDuration(700);
	// Inflated without a parent, so the root's layout parameters from the XML are not applied.
	view = LayoutInflater.from(ctx).inflate(R.layout.highscore_main_view,
		null);
	national = (ImgLabelButton) view.findViewById(R.id.national);
	international = (ImgLabelButton) view.findViewById(R.id.international);
	topstars = (ImgLabelButton) view.findViewById(R.id.topstars);
	mine = (ImgLabelButton) view.findViewById(R.id.mine);
	national.setOnClickListener(this);
	international.setOnClickListener(this);
	topstars.setOnClickListener(this);
	mine.setOnClickListener(this);

    }

    @Override
    public void show(boolean back) {
	// Queues a top-players sync on the first show, or once 420 s (7 minutes) have passed since
	// the last one was queued. This check also runs when arriving via back.
	if ((System.currentTimeMillis() - lastSyncTime >= 420 * 1000)
		|| firstTime) {
	    // start another sync attempt
	    lastSyncTime = System.currentTimeMillis();
	    ((MemoryTestProApp) ctx.getApplication())
		    .addTask(new SyncTopPlayersTask());
	}
	if (!back) {
	    // The slide-in runs only once per holder, and later forward shows leave the buttons where
	    // fillAfter left them.
	    if (firstTime) {
		firstTime = false;
		slideMenuItemLeftIn(national);
		slideMenuItemRightIn(international);
		slideMenuItemLeftIn(topstars);
		slideMenuItemRightIn(mine);
	    }
	}
    }

    private void slideMenuItemLeftIn(View inFrame) {
	// One Animation object is shared by two buttons, so they move in step, and fillAfter keeps
	// them at the end position after it finishes.
	slideLeftInAnimation.setFillAfter(true);
	inFrame.startAnimation(slideLeftInAnimation);
    }

    private void slideMenuItemRightIn(View inFrame) {
	slideRightInAnimation.setFillAfter(true);
	inFrame.startAnimation(slideRightInAnimation);
    }

    @Override
    public void onClick(View v) {
	Message msg;
	// Each button selects the screen of its table, or the player details for mine.
	switch (v.getId()) {
	case R.id.national:
	    MemoryTestProApp.trackPage("/nationalScoreMenu");
	    msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD,
		    MemoryTestPro.NATIONAL_HIGHSCORE_TABLE_VIEW);
	    handler.sendMessage(msg);
	    break;
	case R.id.topstars:
	    MemoryTestProApp.trackPage("/topStarsScoreMenu");
	    msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD,
		    MemoryTestPro.TOPSTARS_HIGHSCORE_TABLE_VIEW);
	    handler.sendMessage(msg);
	    break;
	case R.id.international:
	    MemoryTestProApp.trackPage("/internationalScoreMenu");
	    msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD,
		    MemoryTestPro.INTERNATIONAL_HIGHSCORE_TABLE_VIEW);
	    handler.sendMessage(msg);
	    break;
	case R.id.mine:
	    MemoryTestProApp.trackPage("/mineScoreMenu");

	    // The data message carries no item and is sent before the view switch. Messages to one
	    // handler are handled in send order, so the data is in place when the screen switches.
	    msg = handler.obtainMessage(MemoryTestPro.SET_VIEW_DATA_CMD,
		    ((MemoryTestPro) ctx).new DataWrapper(
			    MemoryTestPro.PLAYER_DETAILS_VIEW, null));
	    handler.sendMessage(msg);

	    msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD,
		    MemoryTestPro.PLAYER_DETAILS_VIEW);
	    handler.sendMessage(msg);
	    break;
	}
    }
}
