package com.selmetec.MemoryTestPro.data;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;

public class TopstarsHighscoreDataSupplier extends InternationalHighscoreDataSupplier {

    public TopstarsHighscoreDataSupplier(Activity ctx, Handler handler) {
        super(ctx, handler);
    }

    /**
     * Players with at least one star, most stars first. Rows map through the
     * parent's getDataItem.
     */
    @Override
    protected Cursor loadData() {
        Uri url = Players.EXTERNAL_CONTENT_URI;
        return ctx.getContentResolver().query(url, null,
                Players.STARS+">0",
                null, Players.STARS);
    }

}
