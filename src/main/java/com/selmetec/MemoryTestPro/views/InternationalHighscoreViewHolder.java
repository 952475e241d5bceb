/*
 * Shows the international highscore table by giving HighscoreTableViewHolder the international
 * data supplier, the title string and the row layout.
 */
package com.selmetec.MemoryTestPro.views;

import android.os.Handler;

import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.data.InternationalHighscoreDataSupplier;

public class InternationalHighscoreViewHolder extends HighscoreTableViewHolder {

    public InternationalHighscoreViewHolder(Handler handler) {
        super(handler);
    }

    @Override
    protected DataSupplier createSupplier() {
        return new InternationalHighscoreDataSupplier(ctx, uihandler);
    }

    @Override
    protected String getTitle() {
        return ResourceCache.getInstance().get(R.string.international_highscores);
    }

    @Override
    public void show(boolean back) {
        // A forward arrival shows the wait dialog and starts an asynchronous reload; coming back
        // keeps the rows already loaded.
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
