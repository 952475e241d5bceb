/*
 * Loads one player's score history from the scores table through the content resolver and maps
 * each row to a ScoreTableItem holding the score and its timestamp. setExternalId should be called
 * before loading, because loadData reads the id at query time; until then the query matches
 * player_id "-1".
 */
package com.selmetec.MemoryTestPro.data;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.agilefusion.game.data.BaseDataItem;
import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.db.DBStore.Data;

public class ScoreDataSupplier extends DataSupplier {

    private String externalId = "-1";

    public ScoreDataSupplier(Activity ctx, Handler handler) {
        super(ctx, handler);
    }

    @Override
    protected BaseDataItem getDataItem(Cursor c) {
        ScoreTableItem item = new ScoreTableItem();
        // playerId is left unset on each item; only the score and date columns are read.
        item.score = c.getInt(c.getColumnIndex(Data.Scores.SCORE));
        item.date = c.getLong(c.getColumnIndex(Data.Scores.DATE));
        return item;
    }

    /**
     * One player's scores, latest first. The id is bound as a selection argument rather than
     * joined into the SQL.
     */
    @Override
    protected Cursor loadData() {
        Uri url = Data.Scores.EXTERNAL_CONTENT_URI;
        return ctx.getContentResolver().query(url,
                null,
                Data.Scores.PLAYER_ID+"=?",
                new String[]{externalId},
                Data.Scores.DATE);
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
