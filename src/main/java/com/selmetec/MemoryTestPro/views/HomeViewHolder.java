/*
 * Builds the main menu from R.layout.menu, slides its eight buttons in, and turns button clicks
 * into messages for the handler given to the constructor, which switches screens. initialize must
 * run first: it inflates the view, wires every button to onClick and stores ctx, which show and
 * the click paths cast to MemoryTestPro or use to start activities. New-game and resume clicks
 * queue a game data message ahead of the view switch, and most other entries post only a view
 * switch. Share instead opens a chooser dialog filled by AppAdapter, and more games calls the
 * library launcher.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.agilefusion.game.AgileFusionApplication;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.controllers.GameController;
import com.selmetec.MemoryTestPro.data.GameData;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

import java.util.Collections;
import java.util.List;

/**
 * Main menu screen. Every button is routed through one click handler. Most actions post
 * SELECT_VIEW_BY_ID_CMD with a view id to the shared handler.
 */
public class HomeViewHolder extends DefaultViewHolder implements View.OnClickListener {
    /**
     * Returned by getView; it stays null until initialize has run.
     */
    private View homeView;
    /**
     * Set in initialize and must be a MemoryTestPro, because show, the resume path and
     * startANewGame cast it to that type.
     */
    private Activity ctx;
    /**
     * Each animation object is loaded once and started on four buttons, and show alternates the
     * two so neighbouring buttons enter from opposite sides.
     */
    private Animation slideLeftInAnimation;
    private Animation slideRightInAnimation;
    private ImgLabelButton startGame;
    private ImgLabelButton resumeGame;
    private ImgLabelButton levels;
    private ImgLabelButton options;
    private ImgLabelButton share;
    private ImgLabelButton account;
    private ImgLabelButton scoreBoard;
    private ImgLabelButton moregames;

    /**
     * The base class keeps this handler, and onClick posts every screen change to it.
     */
    public HomeViewHolder(Handler handler) {
        super(handler);
    }

    @Override
    public View getView() {
        return homeView;
    }

    /**
     * Inflates with a null parent, so the root's layout params only apply once the caller attaches
     * the view; the suppression covers the deprecated display lookup below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void initialize(Activity ctx) {
        this.ctx = ctx;
        this.slideLeftInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.my_slide_left_in);
        this.slideRightInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.my_slide_right_in);
        // Setting the duration after loading means 700 ms overrides any duration declared in the
        // anim resources.
        slideLeftInAnimation.setDuration(700);
        slideRightInAnimation.setDuration(700);
        this.homeView = LayoutInflater.from(ctx).inflate(R.layout.menu, null);
        this.startGame = (ImgLabelButton) homeView.findViewById(R.id.startGame);
        this.resumeGame = (ImgLabelButton) homeView.findViewById(R.id.resumeGame);
        this.options = (ImgLabelButton) homeView.findViewById(R.id.options);
        this.account = (ImgLabelButton) homeView.findViewById(R.id.account);
        this.scoreBoard = (ImgLabelButton) homeView.findViewById(R.id.scoreBoard);
        this.levels = (ImgLabelButton) homeView.findViewById(R.id.levels);
        this.share = (ImgLabelButton) homeView.findViewById(R.id.share);
        this.moregames = (ImgLabelButton) homeView.findViewById(R.id.more_games);
        startGame.setOnClickListener(this);
        resumeGame.setOnClickListener(this);
        options.setOnClickListener(this);
        account.setOnClickListener(this);
        scoreBoard.setOnClickListener(this);
        levels.setOnClickListener(this);
        share.setOnClickListener(this);
        moregames.setOnClickListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On displays shorter than 500 pixels the home_bottom section is set to GONE, so it also
        // gives up its space instead of only being hidden.
        if (dm.heightPixels < 500) {
            homeView.findViewById(R.id.home_bottom).setVisibility(View.GONE);
        }
    }


    /**
     * Runs each time the menu appears: it first tells the activity that gameplay is over, then
     * animates only on a forward arrival, so back=true shows the buttons without motion.
     */
    @Override
    public void show(boolean back) {
        ((MemoryTestPro) ctx).gameplayFinished();
        if (!back) {
            slideMenuItemLeftIn(startGame);
            slideMenuItemRightIn(resumeGame);
            slideMenuItemLeftIn(options);
            slideMenuItemRightIn(scoreBoard);
            slideMenuItemLeftIn(account);
            slideMenuItemRightIn(levels);
            slideMenuItemLeftIn(share);
            slideMenuItemRightIn(moregames);
        }
    }

    private void slideMenuItemLeftIn(View inFrame) {
        inFrame.startAnimation(slideLeftInAnimation);
    }

    private void slideMenuItemRightIn(View inFrame) {
        inFrame.startAnimation(slideRightInAnimation);
    }

    /**
     * Any id not matched here is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startGame:
                startANewGame(handler, ctx);
                break;

            // With no save file, this click does nothing. Otherwise a GameData flagged to load is
            // posted as SET_VIEW_DATA_CMD before SELECT_VIEW_BY_ID_CMD. Both go to the same
            // handler, which delivers them in send order.
            case R.id.resumeGame:
                if (GameController.haveSaveGameFile(ctx)) {
                    MemoryTestProApp.trackPage("/resumeGameMenu");
                    // Unlike startANewGame, no layout or set is filled in here; only the load flag
                    // is set.
                    GameData gameData = new GameData();
                    gameData.load = true;
                    Message msg = handler.obtainMessage(MemoryTestPro.SET_VIEW_DATA_CMD,
                            ((MemoryTestPro) ctx).new DataWrapper(MemoryTestPro.GAME_VIEW, gameData));
                    handler.sendMessage(msg);
                    msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.GAME_VIEW);
                    handler.sendMessage(msg);
                }
                break;

            case R.id.options:
                MemoryTestProApp.trackPage("/settingsMenu");
                // msg is declared in this case, but its scope is the whole switch, so the later
                // cases reuse it and must assign it before sending.
                Message msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.OPTIONS_VIEW);
                handler.sendMessage(msg);
                break;
            case R.id.scoreBoard:
                MemoryTestProApp.trackPage("/scoresMenu");
                msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.HIGHSCORE_MAIN_VIEW);
                handler.sendMessage(msg);
                break;
            case R.id.account:
                MemoryTestProApp.trackPage("/accountMenu");
                msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.ACCOUNT_VIEW);
                handler.sendMessage(msg);
                break;
            case R.id.levels:
                MemoryTestProApp.trackPage("/levelsMenu");
                msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.LEVELS_VIEW);
                handler.sendMessage(msg);
                break;
            case R.id.share:
                sendShareIntent();
                break;
            case R.id.more_games:
                // Posts no message, so the menu stays the current screen.
                AgileFusionApplication.launchMoreGames();
                break;
        }
    }

    /**
     * Static so it can be called with any handler, but ctx must still be a MemoryTestPro for the
     * DataWrapper to be created; the game starts with the layout and set stored in Settings, used
     * without range checks.
     */
    public static void startANewGame(Handler h, Context ctx) {
        MemoryTestProApp.trackPage("/startNewGameMenu");

        GameData gameData = new GameData();
        gameData.selectedLayout = ((Settings) MemoryTestProApp.settings()).getSelectedLayout();
        gameData.selectedSet = ((Settings) MemoryTestProApp.settings()).getSelectedSet();

        // Same ordering as resume: the data message is queued ahead of the view switch.
        // sendToTarget delivers to h just as sendMessage would.
        Message msg = h.obtainMessage(MemoryTestPro.SET_VIEW_DATA_CMD,
                ((MemoryTestPro) ctx).new DataWrapper(MemoryTestPro.GAME_VIEW, gameData));
        msg.sendToTarget();
        msg = h.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.GAME_VIEW);
        msg.sendToTarget();
    }

    /**
     * Builds one plain-text send intent and lists every activity that can take it in a dialog; the
     * user's pick becomes the intent's explicit target.
     */
    private void sendShareIntent() {
        MemoryTestProApp.trackPage("/share");
        final String subject = ResourceCache.getInstance().get(R.string.share_subject);
        final String body = ResourceCache.getInstance().get(R.string.share_body);
        final String marketUrl = ResourceCache.getInstance().get(R.string.share_url);
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // NEW_TASK lets the intent be started from a context that may not be an activity task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(R.string.select_activity_to_share);
        final PackageManager pm = ctx.getPackageManager();
        // If no activity matches, the dialog opens with an empty list and nothing can be sent.
        List<ResolveInfo> launchables = pm.queryIntentActivities(i, 0);
        // Sorts the entries by their visible labels, so the dialog order follows the names the
        // user sees.
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        final AppAdapter adapter = new AppAdapter(ctx, pm, launchables);
        b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                // When the chosen activity's class name matches this one string, EXTRA_TEXT is
                // replaced with share_url in place of share_body, while the subject stays.
                if (info.activityInfo.name.equals("com.facebook.katana.ShareLinkActivity")) {
                    i.putExtra(Intent.EXTRA_TEXT, marketUrl);
                }
                ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                // An explicit component sends the intent straight to the picked activity, with no
                // second system chooser.
                i.setComponent(name);
                ctx.startActivity(i);
                dialog.dismiss();
            }
        });
        b.create().show();
    }

    /**
     * Fills each dialog row with an activity's label and icon, which it loads through the
     * PackageManager it was given.
     */
    static class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm = null;

        AppAdapter(Context ctx, PackageManager pm, List<ResolveInfo> apps) {
            super(ctx, R.layout.row, apps);
            this.pm = pm;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Reuses a recycled row when one is passed in and inflates a new one only when it is
            // null.
            if (convertView == null) {
                convertView = newView(parent);
            }
            bindView(position, convertView);
            return (convertView);
        }

        private View newView(ViewGroup parent) {
            return (View.inflate(getContext(), R.layout.row, null));
        }

        /**
         * The label and icon are loaded through pm on every bind, with no caching.
         */
        private void bindView(int position, View row) {
            TextView label = (TextView) row.findViewById(R.id.label);
            label.setText(getItem(position).loadLabel(pm));
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }
}
