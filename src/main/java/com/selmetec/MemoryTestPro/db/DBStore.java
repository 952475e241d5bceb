package com.selmetec.MemoryTestPro.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience class that holds all constants associated with the table contract. Also
 * uses internal classes to organize it all together.
 */
public final class DBStore {

    private static final String CONTENT_URI_PREFIX = "content://";
    private static final String PATH_SEPARATOR = "/";

    /**
     * Static container for tables stored in the client database.
     */
    public static final class Data {

        /**
         * Scores PLAYER_ID and Players EXTERNAL_ID are both "player_id". A score row's player_id
         * is therefore compared with a player's external id.
         */
        public interface ScoresColumns {

            /**
             * Column name for the player id
             */
            public static final String PLAYER_ID = "player_id";
            /**
             * Column name for the score
             */
            public static final String SCORE = "score";
            /**
             * Column name for the date
             */
            public static final String DATE = "date";
        }  //end interface Scores

        /**
         * This is a static container for all public stuff for that table
         */
        public static final class Scores implements BaseColumns,
                ScoresColumns {

            /**
             * Same name as BaseColumns._ID, the key column Android cursor adapters look for.
             */
            public static final String SCORES_ID = "_id";

            /**
             * The content:// style URL for this table in the 'internal' volume.
             */
            public static final Uri INTERNAL_CONTENT_URI = getContentUri(DBAdapter.INTERNAL_VOLUME);

            /**
             * The content:// style URL for this table in the 'external' volume.
             */
            public static final Uri EXTERNAL_CONTENT_URI = getContentUri(DBAdapter.EXTERNAL_VOLUME);

            /**
             * MIME type of the whole table.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/scores";

            /**
             * MIME type of a single row into the table.
             */
            public static final String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/score";

            /**
             * Returns the content:// style URL for this table in the specified
             * volume.
             * <p/>
             * Returns: content://com.selmetec.MemoryTestPro.providers/VOLUME/data/scores
             *
             * @param volumeName the volume to get the URI for
             * @return the URI to the scores table
             */
            public static Uri getContentUri(final String volumeName) {
                return Uri.parse(CONTENT_URI_PREFIX + "com.selmetec.MemoryTestPro.providers"
                        + PATH_SEPARATOR + volumeName + PATH_SEPARATOR
                        + "data" + PATH_SEPARATOR
                        + "scores");
            }
        } // end Scores

        /**
         * Columns for the players table
         */
        public interface PlayersColumns {

            /**
             * Column name for the external player id
             */
            public static final String EXTERNAL_ID = "player_id";
            /**
             * Column name for the player name
             */
            public static final String NAME = "player_name";
            /**
             * Column name for the player location
             */
            public static final String LOCATION = "player_location";
            /**
             * Column name for the twitter account
             */
            public static final String TWITTER = "twitter";
            /**
             * Column name for the registration date
             */
            public static final String REGDATE = "regdate";
            /**
             * Column name for the image url
             */
            public static final String IMAGE_URL = "imageUrl";
            /**
             * Column name for the score
             */
            public static final String SCORE = "score";
            /**
             * Column name for the stars
             */
            public static final String STARS = "player_stars";
            /**
             * Column name for the player country
             */
            public static final String COUNTRY = "country_code";

        } //end interface Players

        /**
         * This is a static container for all public stuff for that table
         */
        public static final class Players implements BaseColumns,
                PlayersColumns {

            /**
             * Also "_id". Items read it into the id field of BaseDataItem.
             */
            public static final String PLAYERS_ID = "_id";
            /**
             * The content:// style URL for this table in the 'internal' volume.
             */
            public static final Uri INTERNAL_CONTENT_URI = getContentUri(DBAdapter.INTERNAL_VOLUME);

            /**
             * The content:// style URL for this table in the 'external' volume.
             */
            public static final Uri EXTERNAL_CONTENT_URI = getContentUri(DBAdapter.EXTERNAL_VOLUME);

            /**
             * MIME type of the whole table.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/players";

            /**
             * MIME type of a single row into the table.
             */
            public static final String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/player";

            /**
             * Returns the content:// style URL for this table in the specified
             * volume.
             * <p/>
             * Returns: content://com.selmetec.MemoryTestPro.providers/VOLUME/data/players
             *
             * @param volumeName the volume to get the URI for
             * @return the URI to the players table
             */
            public static Uri getContentUri(final String volumeName) {
                return Uri.parse(CONTENT_URI_PREFIX + "com.selmetec.MemoryTestPro.providers"
                                + PATH_SEPARATOR + volumeName + PATH_SEPARATOR
                                + "data" + PATH_SEPARATOR
                                + "players"
                );
            }
        } // end Players

    } //end static public final class Data

}
