/*
 * Shows a score list whose rows come from a DataSupplier that the subclass builds, with player
 * avatars fetched in the background. initialize must run first, since it creates the UiHandler,
 * the supplier and the adapter and attaches them to the list. A row uses its avatar from a soft
 * cache keyed by position. Otherwise it shows a placeholder and queues a DownloadTask, which loads
 * the image from BannerImagesStore or over HTTP and posts the result to the adapter's handler. A
 * message with what 1000 on uihandler dismisses the wait dialog and refreshes the list.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.data.BannerImagesStore;
import com.agilefusion.game.data.BaseDataItem;
import com.agilefusion.game.data.DataSupplier;
import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.data.PlayerTableItem;
import com.selmetec.MemoryTestPro.utils.IOUtils;
import com.selmetec.MemoryTestPro.utils.Utils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Base for score tables. Subclasses supply the data, the row layout and the title. Tapping a row
 * opens that player's details.
 */
public abstract class HighscoreTableViewHolder extends DefaultViewHolder
	implements AdapterView.OnItemClickListener {

    private static final String TAG = HighscoreTableViewHolder.class
	    .getSimpleName();

    protected Activity ctx;
    protected View view;
    protected ListView values;
    protected BaseAdapter listAdapter;
    protected UiHandler uihandler;
    protected Dialog progress;
    protected TextView title;
    protected DataSupplier dataSupplier;

    public HighscoreTableViewHolder(Handler responsehandler) {
	super(responsehandler);
    }

    @Override
    public View getView() {
	return view;
    }

    @Override
    public void initialize(Activity ctx) {
	this.ctx = ctx;
	view = LayoutInflater.from(ctx).inflate(R.layout.highscore_table_view,
		null);
	uihandler = new UiHandler();
	// createSupplier may return null, and then the adapter reports zero rows and taps are ignored.
	dataSupplier = createSupplier();
	listAdapter = new HighScoreTableAdapter(ctx, dataSupplier);

	values = (ListView) view.findViewById(R.id.values);
	values.setScrollingCacheEnabled(false);
	values.setAdapter(listAdapter);
	values.setOnItemClickListener(this);

	title = (TextView) view.findViewById(R.id.header);
	title.setText(getTitle());
    }

    protected abstract DataSupplier createSupplier();

    protected abstract int getLayoutId();

    protected abstract String getTitle();

    /**
     * Only dismisses the dialog, which stays in place so showWaitDialog can reuse it.
     */
    protected void stopWaitDialog() {
	if (progress != null) {
	    progress.dismiss();
	}
    }

    protected void showWaitDialog() {
	// The dialog is built once and reused, and requestFeature has to come before setContentView,
	// as Android requires.
	if (progress == null) {
	    progress = new Dialog(ctx);
	    progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    progress.setContentView(R.layout.progress_dialog);
	}
	// Any error from show is swallowed, so the wait dialog may simply not appear.
	try {
	    if (!progress.isShowing()) {
		progress.show();
	    }
	} catch (Throwable t) {
	}
    }

    private class UiHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    // This is the only code handled here: it hides the wait dialog and redraws the rows from
	    // the supplier's current data.
	    case 1000:
		stopWaitDialog();
		listAdapter.notifyDataSetChanged();
		break;
	    }
	}
    }

    private class HighScoreTableAdapter extends BaseAdapter {

	private Context ctx;
	/**
	 * Avatars are keyed by row position, and soft references let the VM reclaim them under memory
	 * pressure, after which getView shows the placeholder and downloads again.
	 */
	protected SparseArray<SoftReference<Drawable>> icons = new SparseArray<SoftReference<Drawable>>();
	private Drawable noAvatarDrawable;
	/**
	 * Holds the URLs with a download in flight, so repeated redraws queue one URL only once. A
	 * later row with the same URL gets its own download after the first one ends.
	 */
	protected ArrayList<String> loadingUrls = new ArrayList<String>();
	private DataSupplier dataSupplier;
	protected Handler adapterHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		// arg1 is the row, the data's "url" is the URL loaded, and obj is null when the load
		// failed.
		Drawable d = (Drawable) msg.obj;
		int position = msg.arg1;
		String loadedUrl = msg.getData().getString("url");
		// A failed load caches nothing, so the next getView for that row tries again.
		if (d != null) {
		    icons.put(position, new SoftReference<Drawable>(d));
		    notifyDataSetChanged();
		}
		try {
		    // remove(Object) removes by value, whatever finished before.
		    loadingUrls.remove(loadedUrl);
		} catch (Throwable t) {
		    // ignore
		}
	    }
	};

	public HighScoreTableAdapter(Context ctx, DataSupplier dataSupplier) {
	    this.ctx = ctx;
	    noAvatarDrawable = ctx.getResources()
		    .getDrawable(R.drawable.no_avatar);
	    this.dataSupplier = dataSupplier;
	}

	@Override
	public int getCount() {
	    // A null supplier gives an empty list.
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
	public boolean hasStableIds() {
	    return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View item = convertView;
	    ViewHolder tag;
	    if (item == null) {
		item = LayoutInflater.from(ctx).inflate(getLayoutId(), parent,
			false);
		tag = new ViewHolder();
		tag.name = (TextView) item.findViewById(R.id.name);
		tag.icon = (ImageView) item.findViewById(R.id.icon);
		tag.location = (TextView) item.findViewById(R.id.location);
		tag.regdate = (TextView) item.findViewById(R.id.regdate);
		tag.rating = (TextView) item.findViewById(R.id.rating);
		tag.stars = (TextView) item.findViewById(R.id.stars);
		tag.crown = (ImageView) item.findViewById(R.id.crown);
		tag.index = (TextView) item.findViewById(R.id.index);
		item.setTag(tag);
	    } else {
		tag = (ViewHolder) item.getTag();
	    }
	    // Every supplier item must be a PlayerTableItem, because the cast is not checked.
	    PlayerTableItem dbItem = (PlayerTableItem) dataSupplier
		    .getItem(position);
	    tag.name.setText(dbItem.getName());
	    Drawable b = null;
	    // Icons are never cleared when the data changes, so a row shows whatever avatar was last
	    // loaded for its position.
	    SoftReference<Drawable> ref = icons.get(position);
	    if (ref != null) {
		b = ref.get();
	    }
	    if (b != null) {
		tag.icon.setImageDrawable(b);
	    } else {
		tag.icon.setImageDrawable(noAvatarDrawable);
		startImageDownload(dbItem.getImageUrl(), position);
	    }
	    tag.location.setText(dbItem.getLocation());
	    // regdate, rating and stars may be missing from a subclass's row layout, so each one is
	    // checked, while name, icon, location, crown and index must exist.
	    if (tag.regdate != null) {
		tag.regdate.setText(Utils.formatDatetime(dbItem.getRegdate()));
	    }
	    // Row 0 shows a crown in place of its rank, and the other rows show position + 1, so
	    // position 4 shows 5.
	    tag.crown.setVisibility(position == 0 ? View.VISIBLE
		    : View.INVISIBLE);
	    tag.index.setText(String.valueOf(position + 1));
	    tag.index
		    .setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
	    if (tag.rating != null) {
		tag.rating.setText(dbItem.getScore().toString());
	    }
	    if (tag.stars != null) {
		tag.stars.setText(dbItem.getStars().toString());
	    }
	    return item;
	}

	private void startImageDownload(final String imageUrl, final int position) {
	    // A null or empty URL keeps the placeholder and starts no download.
	    if ((imageUrl != null) && (imageUrl.length() != 0)
		    && !loadingUrls.contains(imageUrl)) {
		loadingUrls.add(imageUrl);
		// create the download task
		BaseTask t = new DownloadTask(imageUrl, position);
		// add the task to the queue
		((MemoryTestProApp) ctx.getApplicationContext()).addTask(t);
	    }
	}

	private class DownloadTask extends BaseTask {

	    final String url;
	    final int position;

	    public DownloadTask(String imageUrl, int position) {
		url = imageUrl;
		this.position = position;
	    }

	    @Override
	    protected void onRun() throws Throwable {

		HttpEntity entity = null;
		InputStream in = null;
		// The message is obtained first and sent in finally, so the handler always hears back and
		// removes the URL from loadingUrls, even after an error or a non-OK status.
		Message msg = adapterHandler.obtainMessage(1);
		msg.arg1 = position;
		msg.getData().putString("url", url);

		try {
		    BannerImagesStore store = BannerImagesStore.getInstance();
		    Bitmap bm = null;
		    // The cache key is the URL's hashCode in hex, so a hash of 255 gives "ff", and URLs
		    // with equal hashes share one stored image.
		    String hexUrl = Integer.toHexString(url.hashCode());
		    if (store.contains(hexUrl)) {
			bm = store.getImage(hexUrl);
		    }
		    // A stored entry that fails to load also falls through to the network.
		    if (bm == null) {
			HttpGet get = new HttpGet(url);
			HttpResponse response = app.getHttpClient().execute(get);

			// Handle the response
			entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			    // Release the response content
			    if (entity != null) {
				entity.consumeContent();
			    }
			    return;
			}
			in = entity.getContent();
			// The body is written to the store and then read back, so the bitmap always comes from
			// the stored copy.
			store.saveImage(hexUrl, in);
			bm = store.getImage(hexUrl);
		    }
		    if (bm != null) {
			msg.obj = new BitmapDrawable(bm);
		    }
		} catch (Throwable t) {
		} finally {
		    // Closing and consuming again in finally covers the exception path, and errors here
		    // are ignored.
		    IOUtils.closeQuietly(in);
		    if (entity != null) {
			try {
			    entity.consumeContent();
			} catch (Throwable t) {
			}

		    }
		    msg.sendToTarget();
		}
	    }

	}

    }

    private static final class ViewHolder {

	ImageView icon;
	TextView name;
	TextView location;
	TextView regdate;
	TextView rating;
	ImageView crown;
	TextView index;
	TextView stars;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	// Sends the same data-then-select pair as the main menu's "mine" button, but with the tapped
	// player's item.
	if (dataSupplier != null) {
	    // A null item makes the tap do nothing.
	    BaseDataItem item = dataSupplier.getItem(position);
	    if (item != null) {
		Message msg = handler.obtainMessage(MemoryTestPro.SET_VIEW_DATA_CMD,
			((MemoryTestPro) ctx).new DataWrapper(
				MemoryTestPro.PLAYER_DETAILS_VIEW, item));
		handler.sendMessage(msg);

		msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD,
			MemoryTestPro.PLAYER_DETAILS_VIEW);
		handler.sendMessage(msg);
	    }
	}
    }

}
