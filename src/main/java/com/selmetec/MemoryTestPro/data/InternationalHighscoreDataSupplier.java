/*
 * Turns rows of the players table, read through the content resolver, into PlayerTableItem objects
 * for the DataSupplier base class: loadData supplies the cursor and getDataItem maps one row at a
 * time. The national and top-stars suppliers extend this class and override only loadData, so all
 * three player lists share this row mapping.
 */
package com.selmetec.MemoryTestPro.data;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.agilefusion.game.data.BaseDataItem;
import com.agilefusion.game.data.DataSupplier;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;

public class InternationalHighscoreDataSupplier extends DataSupplier {

    public InternationalHighscoreDataSupplier(Activity ctx, Handler handler) {
        super(ctx, handler);
    }

    @Override
    protected BaseDataItem getDataItem(Cursor c) {
        PlayerTableItem item = new PlayerTableItem();
        // The getters turn a null column into an empty string, so the case conversion below runs
        // on every row.
        item.setName(c.getString(c.getColumnIndex(Players.NAME)));
        if(item.getName()!=null){
            item.setName(item.getName().toUpperCase());
        }
        item.setLocation(c.getString(c.getColumnIndex(Players.LOCATION)));
        if(item.getLocation()!=null){
            item.setLocation(item.getLocation().toLowerCase());
        }
        item.setRegdate(c.getLong(c.getColumnIndex(Players.REGDATE)));
        item.setImageUrl(c.getString(c.getColumnIndex(Players.IMAGE_URL)));
        // id is the row's _id key, separate from the external player id set on the next line.
        item.id = c.getLong(c.getColumnIndex(Players.PLAYERS_ID));
        item.setPlayerId(c.getString(c.getColumnIndex(Players.EXTERNAL_ID)));
        item.setScore(c.getInt(c.getColumnIndex(Players.SCORE)));
        item.setStars(c.getInt(c.getColumnIndex(Players.STARS)));
        item.setTwitter(c.getString(c.getColumnIndex(Players.TWITTER)));
        // A non-empty handle is wrapped in double quotes, e.g. abc becomes "abc"; a null or empty
        // column stays an empty string.
        if(item.getTwitter()!=null && !item.getTwitter().equals("")){
            item.setTwitter("\""+item.getTwitter()+"\"");
        }
        item.setCountry(c.getInt(c.getColumnIndex(Players.COUNTRY)));
        return item;
    }

    /**
     * Only players with a score above zero, best first: the provider sorts descending when no
     * direction is given.
     */
    @Override
    protected Cursor loadData() {
        Uri url = Players.EXTERNAL_CONTENT_URI;
        return ctx.getContentResolver().query(url,
                null,
                Players.SCORE+">0",
                null, Players.SCORE);
    }
}
