/*
 * Shows the national highscore table by giving HighscoreTableViewHolder the national data
 * supplier, its own title and the shared row layout.
 */
package com.selmetec.MemoryTestPro.views;

import android.os.Handler;

import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.data.NationalHighscoreDataSupplier;

public class NationalHighscoreViewHolder extends HighscoreTableViewHolder {

    public NationalHighscoreViewHolder(Handler handler) {
        super(handler);
    }

    @Override
    protected DataSupplier createSupplier() {
        return new NationalHighscoreDataSupplier(ctx, uihandler);
    }

    @Override
    protected String getTitle() {
        return ResourceCache.getInstance().get(R.string.national_highscores);
    }

    @Override
    public void show(boolean back) {
        // Only a forward arrival shows the wait dialog and reloads asynchronously; back leaves the
        // current rows in place.
        if (!back) {
            showWaitDialog();
            dataSupplier.asyncReload();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.highscore_list_item;
    }

}
