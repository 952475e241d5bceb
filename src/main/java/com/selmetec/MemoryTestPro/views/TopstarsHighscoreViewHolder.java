/*
 * Lists the top-star players in the shared highscore table. It supplies its own data supplier,
 * title and row layout to HighscoreTableViewHolder, and reloads the data under a wait dialog on
 * every forward show.
 */
package com.selmetec.MemoryTestPro.views;

import android.os.Handler;

import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.data.TopstarsHighscoreDataSupplier;

public class TopstarsHighscoreViewHolder extends HighscoreTableViewHolder {
	
	public TopstarsHighscoreViewHolder(Handler handler) {
		super(handler);
	}
	
	@Override
	protected DataSupplier createSupplier() {
		return new TopstarsHighscoreDataSupplier(ctx, uihandler);
	}
	
	@Override
	protected String getTitle() {
		return ResourceCache.getInstance().get(R.string.topstars_highscores);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.topstars_list_item;
	}
	
	@Override
	public void show(boolean back) {
		// Coming back keeps the already loaded list and shows no dialog.
		if(!back) {
			showWaitDialog();
			dataSupplier.asyncReload();
		}
	}
}
