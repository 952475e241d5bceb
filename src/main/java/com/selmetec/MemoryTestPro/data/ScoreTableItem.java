/*
 * Plain holder for one score row: the score, its timestamp and the player id, plus string keys
 * naming those three fields.
 */
package com.selmetec.MemoryTestPro.data;

import com.agilefusion.game.data.BaseDataItem;

public class ScoreTableItem extends BaseDataItem {
    public Integer score;
    public Long date;  //timestamp
    public String playerId;
    public static final String SCORE = "score";
    public static final String DATE = "date";
    public static final String PLAYERID = "playerId";
}
