package com.selmetec.MemoryTestPro.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.db.DBAdapter;

import java.io.File;
import java.util.HashMap;

public class MemoryTestDataProvider extends ContentProvider {

    private static final String INTERNAL_DATABASE_NAME = "internal.db";

    /**
     * Passed both to the DBAdapter constructor and to openDb.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String[] EXTERNAL_DATABASE_TABLES = new String[] {
        "players", "scores"
    };


    private static final String TAG = MemoryTestDataProvider.class.getSimpleName();

    /**
     * Gates the verbose attach and detach log lines.
     */
    private static final boolean LOCAL_LOGV = true;

    /**
     * Matcher codes, paired as list URI and single-row URI for each table.
     */
    private static final int PLAYERS = 1;
    private static final int PLAYER_ID = 2;
    private static final int SCORES = 3;
    private static final int SCORE_ID = 4;

    /**
     * Helper class for getTableAndWhere()
     */
    private static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
    }

    /**
     * Shared by delete and update. A caller must hold its monitor from filling it until the
     * database call has read it, or concurrent calls would overwrite each other's table and where.
     */
    static final GetTableAndWhereOutParameter sGetTableAndWhereParam =
            new GetTableAndWhereOutParameter();
    
    /**
     * Maps a volume name, "internal" or "external", to its open adapter. It is created in onCreate
     * and guarded by its own monitor.
     */
    private HashMap<String, DBAdapter> databases;
    
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.selmetec.MemoryTestPro.providers", "*/data/players", PLAYERS);
        URI_MATCHER.addURI("com.selmetec.MemoryTestPro.providers", "*/data/players/#", PLAYER_ID);
        URI_MATCHER.addURI("com.selmetec.MemoryTestPro.providers", "*/data/scores", SCORES);
        URI_MATCHER.addURI("com.selmetec.MemoryTestPro.providers", "*/data/scores/#", SCORE_ID);
    }

    /**
     * Detaches the external database when the sd card is ejected
     */
    private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                detachVolume(Uri.parse("content://com.selmetec.MemoryTestPro.providers" + "/external"));
            }
        }

    };
    
    private void detachVolume(Uri uri) {
        // Only calls from this provider's own process may open or close databases; another process
        // gets a SecurityException.
        if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
            throw new SecurityException("Opening and closing databases not allowed.");
        }

        // The volume is the first path segment: "internal" is refused, and anything other than
        // "external" is rejected.
        String volume = uri.getPathSegments().get(0);
        if (INTERNAL_VOLUME.equals(volume)) {
            throw new UnsupportedOperationException("Deleting the internal volume is not allowed");
        } else if (!EXTERNAL_VOLUME.equals(volume)) {
            throw new IllegalArgumentException("There is no volume named " + volume);
        }

        // Held so that getDatabaseForUri cannot hand out the adapter while it is being removed and
        // closed.
        synchronized (databases) {
            DBAdapter db = databases.get(volume);
            if (db == null) {
                // Volume already detached
                return;
            }
            // Updates the database file's modification time before closing; a SQLException here is
            // only logged, and detaching continues.
            try {
                // touch the database file
                new File(db.getReadableDatabase().getPath()).setLastModified(System.currentTimeMillis());
            } catch (SQLException ex) {
                Log.e(TAG, "Can't touch database file", ex);
            }
            databases.remove(volume);
            db.close();
        }

        // Observers of the volume URI are notified after the lock is released; an already detached
        // volume returns earlier without notifying.
        getContext().getContentResolver().notifyChange(uri, null);
        if (LOCAL_LOGV) Log.v(TAG, "Detached volume: " + volume);
    }

    
    private static final String EXTERNAL_DATABASE_NAME = "external.db";

    private static final String INTERNAL_VOLUME = "internal";
    private static final String EXTERNAL_VOLUME = "external";
    
    /**
     * Returns the volume's base URI and reuses an adapter already in the map. It returns null when
     * the database fails to open.
     */
    private Uri attachVolume(String volume) {
        if (Process.supportsProcesses() && Binder.getCallingPid() != Process.myPid()) {
            throw new SecurityException("Opening and closing databases not allowed.");
        }

        synchronized (databases) {
            DBAdapter db = databases.get(volume);
            if (db != null) {
                // Volume already attached
                return Uri.parse("content://com.selmetec.MemoryTestPro.providers/" + volume);
            }

            // Both volumes use the same schema resource and version; only the file name and the
            // final flag differ.
            if (INTERNAL_VOLUME.equals(volume)) {
                db = new DBAdapter(getContext(), DATABASE_VERSION, INTERNAL_DATABASE_NAME, getContext().getString(R.string.sql_schema), true);
            } else if (EXTERNAL_VOLUME.equals(volume)) {
                db = new DBAdapter(getContext(), DATABASE_VERSION, EXTERNAL_DATABASE_NAME, getContext().getString(R.string.sql_schema), false);
            } else {
                throw new IllegalArgumentException("There is no volume named " + volume);
            }
            try {
                db.openDb(DATABASE_VERSION);
            } catch(Exception e) {
                Log.e(TAG, e.getMessage());
                // A database that did not open stays detached: its URIs answer as without a card.
                return null;
            }
            // An adapter enters the map only after openDb has succeeded.
            databases.put(volume, db);
        }

        if (LOCAL_LOGV) Log.v(TAG, "Attached volume: " + volume);
        return Uri.parse("content://com.selmetec.MemoryTestPro.providers/" + volume);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        // An unknown URI pattern throws inside getTableAndWhere; a missing adapter throws first.
        final int match = URI_MATCHER.match(uri);
        DBAdapter adapter = getDatabaseForUri(uri);
        // A detached volume, or a URI with fewer than two path segments, has no adapter.
        if (adapter == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = adapter.getWritableDatabase();

        // The lock covers both filling the shared parameter and the delete that reads it.
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
            final int count =
                    db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, whereArgs);
            // Observers are notified even when no row was deleted, unlike update.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri url) {
        String type = null;
        // List URIs get a dir MIME type and id URIs an item type; any other URI throws.
        switch (URI_MATCHER.match(url)) {
            case PLAYERS:
                type = "vnd.android.cursor.dir/players";
                break;

            case PLAYER_ID:
                type =  "vnd.android.cursor.item/player";
                break;

            case SCORES:
                type = "vnd.android.cursor.dir/scores";
                break;

            case SCORE_ID:
                type =  "vnd.android.cursor.item/score";
                break;

            default:
                throw new IllegalStateException("Unknown URL");
        }

        return type;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = insertInternal(uri, initialValues);

        // Observers are notified only when a row was actually created.
        if (result != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    private Uri insertInternal(Uri uri, ContentValues initialValues) {

        Uri result = null;
        // SQLiteDatabase.insert returns -1 on failure, which fails the rowId > 0 checks and leaves
        // result null.
        long rowId = -1;

        final int match = URI_MATCHER.match(uri);
        final DBAdapter adapter = getDatabaseForUri(uri);
        if (adapter == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = adapter.getWritableDatabase();

        ContentValues values;
        if (initialValues != null) {
            // A copy is taken, and null becomes empty values. Passing "_id" as the null-column
            // hack lets an empty row still insert.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        switch (match) {
            case PLAYERS: {
                // The new id is appended to the request URI: for example,
                // .../external/data/players with row 12 gives .../external/data/players/12.
                rowId = db.insert("players", "_id", values);
                if (rowId > 0) {
                    result = ContentUris.withAppendedId(uri, rowId);

                }

                break;
            }

            case PLAYER_ID: {

                // The id in the path plays no part here; the row is inserted as on the list URI,
                // and its new id is appended after the path id.
                final ContentValues valuesFinal = new ContentValues(values);

                rowId = db.insert("players", "_id", valuesFinal);
                if (rowId > 0) {
                    result = ContentUris.withAppendedId(uri, rowId);

                }

                break;
            }
            case SCORES: {
                rowId = db.insert("scores", "_id", values);
                if (rowId > 0) {
                    result = ContentUris.withAppendedId(uri, rowId);
                }

                break;
            }

            case SCORE_ID: {

                final ContentValues valuesFinal = new ContentValues(values);

                rowId = db.insert("scores", "_id", valuesFinal);
                if (rowId > 0) {
                    result = ContentUris.withAppendedId(uri, rowId);
                }

                break;
            }

            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // The map is created before the receiver is registered and before attaching, since both
        // rely on it.
        databases = new HashMap<String, DBAdapter>();
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file-scheme data, so the filter needs this scheme to match them.
        iFilter.addDataScheme("file");
        getContext().registerReceiver(unmountReceiver, iFilter);
        // open external database if external storage is mounted
        String state = Environment.getExternalStorageState();
        // Exactly one volume is attached here, and a read-only mount still selects external.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            attachVolume(EXTERNAL_VOLUME);
        } else {
            attachVolume(INTERNAL_VOLUME);
        }
        // True is returned even if attaching failed; later calls then find no adapter.
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        int table = URI_MATCHER.match(uri);

        Cursor c = null;
        String groupBy = null;

        DBAdapter adapter = getDatabaseForUri(uri);
        // A detached volume yields a null cursor here, whereas the write methods throw.
        if (adapter == null) {
            return null;
        }

        SQLiteDatabase db = adapter.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String limit = null;

        switch (table) {
            case PLAYERS: {
                qb.setTables("players");
                String distinct = uri.getQueryParameter("distinct");
                if (null != distinct) {
                    qb.setDistinct(true);
                }
                // List queries are capped: 10 rows for players, 5 for scores.
                limit = "10";
                break;
            }
            case PLAYER_ID: {
                qb.setTables("players");
                String distinct = uri.getQueryParameter("distinct");
                if (null != distinct) {
                    qb.setDistinct(true);
                }
                // Segments are volume/data/players/id, so index 3 is the id, which the matcher's #
                // guarantees is numeric.
                qb.appendWhere( "_id" + " = " + uri.getPathSegments().get(3));
                break;
            }

            case SCORES: {
                qb.setTables("scores");
                String distinct = uri.getQueryParameter("distinct");
                if (null != distinct) {
                    qb.setDistinct(true);
                }
                limit = "5";
                break;
            }

            case SCORE_ID: {
                qb.setTables("scores");
                String distinct = uri.getQueryParameter("distinct");
                if (null != distinct) {
                    qb.setDistinct(true);
                }
                qb.appendWhere( "_id" + " = " + uri.getPathSegments().get(3));
                break;
            }
            default:
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        // A sort ending in whitespace plus ASC or DESC, any case, is kept; otherwise " DESC" is
        // appended. For example, "score" becomes "score DESC", while "date ASC" stays as is.
        c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sort != null && sort.matches("(?i).*\\s(ASC|DESC)\\s*") ? sort : sort + " DESC", limit);
        if (c != null) {
            // Lets the returned cursor be notified by notifyChange on this URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues initialValues, String userWhere,
            String[] whereArgs) {
        int count = 0;
        final int match = URI_MATCHER.match(uri);

        DBAdapter adapter = getDatabaseForUri(uri);
        if (adapter == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = adapter.getWritableDatabase();

        // The lock spans filling the shared parameter and the update; notification happens after
        // it is released.
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
            count =
                    db.update(sGetTableAndWhereParam.table, initialValues,
                            sGetTableAndWhereParam.where, whereArgs);
        }

        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Needs at least two path segments, the first naming the volume. For example,
     * /external/data/scores gives the external adapter, while /external alone gives null.
     */
    private DBAdapter getDatabaseForUri(Uri uri) {
        synchronized (databases) {
            if (uri.getPathSegments().size() > 1) {
                return databases.get(uri.getPathSegments().get(0));
            }
        }
        return null;
    }

    /**
     * Fills out.table and out.where. Id URIs add an _id filter and join the caller's clause in
     * parentheses, so PLAYER_ID 5 with "score>10" gives "_id=5 AND (score>10)".
     */
    private void getTableAndWhere(Uri uri, int match, String userWhere,
            GetTableAndWhereOutParameter out) {
        String where = null;
        switch (match) {
            case PLAYERS:
                out.table = "players";
                break;

            case PLAYER_ID:
                out.table = "players";
                where = "_id" + "=" + uri.getPathSegments().get(3);
                break;
            case SCORES:
                out.table = "scores";
                break;

            case SCORE_ID:
                out.table = "scores";
                where = "_id" + "=" + uri.getPathSegments().get(3);
                break;

            default:
                throw new UnsupportedOperationException("Unknown or unsupported URL: "
                        + uri.toString());
        }

        // Add in the user's where, if provided
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                out.where = where + " AND (" + userWhere + ")";
            } else {
                out.where = userWhere;
            }
        } else {
            // With neither an id nor a caller clause, where stays null, which matches every row of
            // the table.
            out.where = where;
        }
    }
}
