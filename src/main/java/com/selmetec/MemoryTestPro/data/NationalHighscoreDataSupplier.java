package com.selmetec.MemoryTestPro.data;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.agilefusion.game.AgileFusionApplication;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;
import com.selmetec.MemoryTestPro.engine.Settings;

/**
 * Reuses the parent's row mapping and changes only the query.
 */
public class NationalHighscoreDataSupplier extends InternationalHighscoreDataSupplier {

    public NationalHighscoreDataSupplier(Activity ctx, Handler handler) {
        super(ctx, handler);
    }

    /**
     * Same positive-score query and descending order as the parent, narrowed to the current
     * player's country_code.
     */
    @Override
    protected Cursor loadData() {
        Uri url = Players.EXTERNAL_CONTENT_URI;
        // only players from the current player's country
        return ctx.getContentResolver().query(url, null,
                Players.SCORE+">0 AND "+Players.COUNTRY+"="+
                  ((Settings)AgileFusionApplication.settings()).getPlayer().getCountry(),
                null, Players.SCORE);
    }

}
