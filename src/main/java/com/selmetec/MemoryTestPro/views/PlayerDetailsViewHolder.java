/*
 * Shows one player's profile (name, location, picture, star count) above their score history, and
 * lets the user give that player a star. setData picks the player, either the given item or the
 * local player from Settings, and starts an async reload of scores. show fills in the header and,
 * for another player, asks CanGiveStarTask whether a star is allowed. UiHandler collects supplier
 * reloads and task results: an empty history starts a server sync, repeated for up to three
 * rounds. The loading flag and the progress dialog are shared by all these paths. setData must run
 * before show, because show reads player.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.data.ScoreDataSupplier;
import com.selmetec.MemoryTestPro.data.ScoreTableItem;
import com.selmetec.MemoryTestPro.db.DBStore;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.http.CanGiveStarTask;
import com.selmetec.MemoryTestPro.http.GiveStarTask;
import com.selmetec.MemoryTestPro.http.SyncScoreDataTask;
import com.selmetec.MemoryTestPro.utils.Utils;
import com.selmetec.MemoryTestPro.widgets.AsyncImageView;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

public class PlayerDetailsViewHolder extends DefaultViewHolder implements View.OnClickListener {

    public static final String TAG = PlayerDetailsViewHolder.class.getSimpleName();
    private Activity ctx;
    private View view;
    private ScoreTableAdapter listAdapter;
    private ListView values;

    private PlayerTableItem player;
    private TextView title;
    private TextView name;
    private TextView location;
    private TextView rating;

    private ScoreDataSupplier dataSupplier;
    private UiHandler uihandler;

    private AsyncImageView icon;
    private ImgLabelButton giveStar;

    private Dialog progress;
    /**
     * Set by setData and cleared by whichever handler path ends loading; show uses it to bring the
     * dialog back on forward navigation.
     */
    private boolean loading = false;

    /**
     * Counts server syncs started while the score list stays empty. It is reset only when the
     * limit of 3 is reached.
     */
    private int scoreSyncCount = 0;

    public PlayerDetailsViewHolder(Handler handler) {
        super(handler);
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {

        TextView date;
        TextView score;
        ImageView crown;
        TextView index;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void initialize(Activity ctx) {

        this.ctx = ctx;

        view = LayoutInflater.from(ctx).inflate(R.layout.player_details_view, null);

        uihandler = new UiHandler();
        // The supplier reports reloads to uihandler, and the adapter reads from the same supplier,
        // so a 1000 message means the list can be redrawn.
        dataSupplier = new ScoreDataSupplier(ctx, uihandler);
        listAdapter = new ScoreTableAdapter(ctx, dataSupplier);

        values = (ListView) view.findViewById(R.id.values);
        values.setScrollingCacheEnabled(false);
        values.setAdapter(listAdapter);

        title = (TextView) view.findViewById(R.id.header);

        name = (TextView) view.findViewById(R.id.name);
        location = (TextView) view.findViewById(R.id.location);
        rating = (TextView) view.findViewById(R.id.rating);
        icon = (AsyncImageView) view.findViewById(R.id.icon);

        giveStar = (ImgLabelButton) view.findViewById(R.id.givestar);
        giveStar.setOnClickListener(this);
    }

    /**
     * Does nothing if the dialog has never been created.
     */
    protected void stopWaitDialog() {
        if (progress != null)
            progress.dismiss();
    }

    protected void showWaitDialog() {

        // Created lazily on first use and reused afterwards.
        if (progress == null) {
            progress = new Dialog(ctx);
            progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(R.layout.progress_dialog);
        }

        // Any exception thrown while showing is ignored, so the caller carries on without the
        // dialog.
        try {
            if (!progress.isShowing())
                progress.show();
        }
        catch (Throwable x) {
        }
    }

    @Override
    public void show(boolean back) {

        // Coming back to this screen does not reopen the dialog, even while loading.
        if (!back && loading) {
            showWaitDialog();
        }

        Settings settings = (Settings) MemoryTestProApp.settings();

        if (player != null) {

            // Header text is the player name, then "'S ", then the highscore string.
            title.setText(player.getName() + "'S " + ResourceCache.getInstance().get(R.string.highscore));

            //if player is me, hide give a star button
            if (player.getPlayerId().equals(settings.getDeviceId())) {
                giveStar.setVisibility(View.GONE);
            }

            else {

                // Stays hidden until CanGiveStarTask replies with Boolean true in UiHandler's 5000
                // case.
                giveStar.setVisibility(View.GONE);
                CanGiveStarTask task = new CanGiveStarTask();
                task.setTo(player.getPlayerId());
                task.setHandler(uihandler);

                MemoryTestProApp app = (MemoryTestProApp) ctx.getApplication();
                app.addTask(task);
            }

            name.setText(player.getName());
            icon.setImageUrl(player.getImageUrl());
            location.setText(player.getLocation());

            // A missing score is stored as 0 on the player item.
            if (player.getScore() == null)
                player.setScore(0);

            rating.setText(player.getStars().toString());
        }

    }

    @Override
    public void setData(Object data) {

        super.setData(data);

        // Any other data, including null, falls back to the local player from Settings.
        if (data != null && data instanceof PlayerTableItem) {
            player = (PlayerTableItem) data;
        }
        else {
            Settings settings = (Settings) MemoryTestProApp.settings();
            player = settings.getPlayer();
        }

        // loading is set before the reload starts, so a show that follows displays the wait
        // dialog.
        loading = true;
        dataSupplier.setExternalId(player.getPlayerId());
        dataSupplier.asyncReload();
    }

    private class ScoreTableAdapter extends BaseAdapter {

        private Context ctx;
        private DataSupplier dataSupplier;

        public ScoreTableAdapter(Context ctx, DataSupplier dataSupplier) {
            super();
            this.ctx = ctx;
            this.dataSupplier = dataSupplier;
        }

        @Override
        public int getCount() {
            // Reports 0 rows when no supplier is set.
            return dataSupplier != null ? dataSupplier.getItemCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder h;

            if (item == null) {

                item = LayoutInflater.from(ctx).inflate(R.layout.player_details_list_item_view, parent, false);

                h = new ViewHolder();
                h.date = (TextView) item.findViewById(R.id.date);
                h.score = (TextView) item.findViewById(R.id.score);
                h.crown = (ImageView) item.findViewById(R.id.crown);
                h.index = (TextView) item.findViewById(R.id.index);

                item.setTag(h);
            }
            else {
                h = (ViewHolder) item.getTag();
            }

            // Rows are read straight from the supplier at each position, so the list shows
            // whatever the last reload produced.
            ScoreTableItem dbItem = (ScoreTableItem) dataSupplier.getItem(position);

            h.date.setText(Utils.formatDatetime(dbItem.date));
            h.score.setText(dbItem.score.toString());

            // The first row gets a crown instead of a number; other rows show their 1-based rank,
            // e.g. position 3 shows "4".
            h.crown.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

            h.index.setText(String.valueOf(position + 1));
            h.index.setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);

            return item;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.givestar) {

            // The button stays hidden and the dialog stays up until GiveStarHandler receives 5000
            // or 5001.
            GiveStarTask task = new GiveStarTask();
            task.setTo(this.player.getPlayerId());
            task.setHandler(new GiveStarHandler());
            MemoryTestProApp app = (MemoryTestProApp) ctx.getApplication();
            app.addTask(task);
            giveStar.setVisibility(View.GONE);
            showWaitDialog();

            //analytics
            MemoryTestProApp.trackEvent("star", "giveStar");
        }
    }

    /**
     * On success (5000) it adds one star, writes the new count to the local Players row for this
     * player_id and updates the rating text. On failure (5001) it shows the button again so the
     * user can retry.
     */
    private class GiveStarHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 5000:
                player.setStars(player.getStars() + 1);
                listAdapter.notifyDataSetChanged();
                ContentValues values = new ContentValues();
                values.put("player_stars", player.getStars());
                values.put("player_id", player.getPlayerId());
                Uri url = DBStore.Data.Players.EXTERNAL_CONTENT_URI;

                MemoryTestProApp app = (MemoryTestProApp) ctx.getApplication();
                // Updates only the row whose player_id matches this player.
                app.getContentResolver().update(url, values, "player_id=?", new String[] { player.getPlayerId() });

                rating.setText(player.getStars().toString());
                stopWaitDialog();
                loading = false;
                break;

            case 5001:
                giveStar.setVisibility(View.VISIBLE);
                stopWaitDialog();
                loading = false;
                break;
            }
        };
    };

    /**
     * Receives supplier reloads (1000), the CanGiveStarTask answer and SyncScoreDataTask
     * completion (both 5000), and failures (5001).
     */
    private class UiHandler extends Handler {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
            case 1000:
                listAdapter.notifyDataSetChanged();

                SyncScoreDataTask task = new SyncScoreDataTask();
                task.setPlayerId(player.getPlayerId());

                //if no score data, refresh data from server
                if (dataSupplier.getItemCount() == 0)
                    task.setHandler(this);
                else {
                    stopWaitDialog();
                    loading = false;
                }

                // A task is queued only when the list is empty. For example: an empty reload
                // starts sync 1, its 5000 reloads, still empty starts sync 2, and so on; after the
                // third sync the count is 3 and 5000 stops.
                if (dataSupplier.getItemCount() == 0) {
                    scoreSyncCount++;
                    MemoryTestProApp app = (MemoryTestProApp) ctx.getApplication();
                    app.addTask(task);
                }
                break;

            case 5000:
                //a Boolean result answers whether a star can be given, anything else ends a score sync
                if (msg.obj instanceof Boolean) {
                    boolean canGiveStar = (Boolean) msg.obj;

                    if (canGiveStar)
                        giveStar.setVisibility(View.VISIBLE);

                    break;
                }

                // Below the limit, a finished sync triggers another reload, which lands back in
                // case 1000.
                if (scoreSyncCount < 3)
                    dataSupplier.asyncReload();
                else {
                    listAdapter.notifyDataSetChanged();
                    scoreSyncCount = 0;
                    stopWaitDialog();
                    loading = false;
                }
                break;

            // A failure ends loading without changing the list.
            case 5001:
                stopWaitDialog();
                loading = false;
                break;

            default:
                break;
            }
        };
    };
}
