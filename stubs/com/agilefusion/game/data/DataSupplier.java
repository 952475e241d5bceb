// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.data;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Items read from a cursor off the main thread. The handler gets message 1000 when a reload is
 * done.
 */
public abstract class DataSupplier {

	private static final int DATA_LOADED = 1000;

	protected Activity ctx;
	private final Handler handler;
	private List<BaseDataItem> items = new ArrayList<BaseDataItem>();

	public DataSupplier(Activity ctx, Handler handler) {
		this.ctx = ctx;
		this.handler = handler;
	}

	protected abstract BaseDataItem getDataItem(Cursor c);

	protected abstract Cursor loadData();

	public void asyncReload() {
		new Thread() {
			@Override
			public void run() {
				final List<BaseDataItem> loaded = new ArrayList<BaseDataItem>();
				Cursor c = loadData();
				// query gives null when there is no provider: then there are no items
				if (c != null) {
					try {
						while (c.moveToNext())
							loaded.add(getDataItem(c));
					} finally {
						c.close();
					}
				}
				// The items change on the handler's thread, just before it hears of it, so an
				// adapter never sees them change unannounced.
				handler.post(new Runnable() {
					@Override
					public void run() {
						items = loaded;
						handler.sendEmptyMessage(DATA_LOADED);
					}
				});
			}
		}.start();
	}

	public int getItemCount() {
		return items.size();
	}

	public BaseDataItem getItem(int position) {
		return items.get(position);
	}
}
