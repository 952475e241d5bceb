/*
 * Manages one SQLite database whose schema is given as a single string of semicolon-separated
 * statements. With useLocal it uses the stock SQLiteOpenHelper open path; otherwise the file sits
 * under a fixed external-storage folder and is opened directly. openDb opens the file and, when
 * the stored version differs from the expected one, reruns the whole schema inside a transaction.
 * The transaction helpers and close act on the single cached handle, so openDb must run first or
 * those helpers throw.
 */
package com.selmetec.MemoryTestPro.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

public class DBAdapter extends SQLiteOpenHelper {

    private static final String LOG_TAG = "DBAdapter";

    public static final String INTERNAL_VOLUME = "internal";
    public static final String EXTERNAL_VOLUME = "external";

    private int dbVersion;
    private String dbDatabaseName;
    private String dbSchema;
    private boolean newVersion = false;
    private boolean useLocal = false;
    private String dbPathToUse;
    private static final String DATABASE_PATH_LOCAL = "";
    private static final String DATABASE_PATH_EXTERNAL = "/sdcard/selmetec/memory/";
    private boolean isInitializing = false;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx, int dbVersion, String dbDatabaseName,
                     String dbSchema, boolean useLocal) {
        super(ctx, dbDatabaseName, null, dbVersion);
        this.dbVersion = dbVersion;
        this.dbDatabaseName = dbDatabaseName;
        this.dbSchema = dbSchema;
        this.useLocal = useLocal;
        if (!this.useLocal) {
            File destination = new File(DATABASE_PATH_EXTERNAL);
            boolean result = destination.mkdirs();
            // mkdirs returns false for a folder that already exists, hence the exists check;
            // dbPathToUse is set only when the folder is there.
            if (result || destination.exists()) {
                destination = new File(destination, "db");
                destination.mkdir();
                dbPathToUse = DATABASE_PATH_EXTERNAL + "db/" + dbDatabaseName;

            }
        } else {
            dbPathToUse = DATABASE_PATH_LOCAL + dbDatabaseName;
        }
    }

    /**
     * Open the DB database.
     *
     * @throws Exception
     */
    public synchronized void openDb(Integer newDBVersion) throws SQLException, Exception {
        try {
            db = getWritableDatabase();
            // A null argument keeps the version given to the constructor.
            if (newDBVersion != null) {
                dbVersion = newDBVersion;
            }

            // The version changed, we should do upgrade.
            if (dbVersion != db.getVersion()) {
                onCreate(db);
            }
        } catch (Exception ex) {
            // Logged and rethrown unchanged, so callers still see the failure.
            Log.e(LOG_TAG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * onCreate override for SQLiteOpenHelper.
     *
     * @param db - the database to create the schema in
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Stays true for the life of this adapter once a schema run starts, even if that run
            // fails.
            newVersion = true;
            // When the helper calls this before openDb has cached a handle, the passed database
            // becomes the cached one.
            if (this.db == null) {
                this.db = db;
            }
            this.db.beginTransaction();
            // split schema into single ";" terminated statements
            String[] statements = dbSchema.split(";");
            // Each piece between semicolons is compiled and run as its own statement, so the
            // schema cannot carry semicolons inside literals or trigger bodies.
            for (int i = 0; i < statements.length; i++) {
                SQLiteStatement st = this.db.compileStatement(statements[i]);
                st.execute();
            }
            this.db.setVersion(dbVersion);
            // Reached only if every statement ran, so any failure rolls the whole schema run back
            // when the transaction ends.
            this.db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage());
            // Clearing the cached handle makes isOpened false and makes the transaction helpers
            // throw until the next open.
            this.db = null;
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            this.db = null;
            throw e;
        } finally {
            // this.db is null after a failure, so the transaction ends on the handle it began on.
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade reruns the full schema, the same as openDb's version check.
        onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // This only checks the cached handle; openDb is what stores the returned database into db.
        SQLiteDatabase database = db;

        if (useLocal) {
            // Local mode defers to SQLiteOpenHelper, which runs onCreate or onUpgrade itself when
            // needed.
            database = super.getWritableDatabase();
        } else {
            // An open, writable cached handle is reused; a closed or read-only one is replaced.
            if (database != null && database.isOpen()
                    && !database.isReadOnly()) {
                return database; // The database is already opened
            }

            // Catches re-entry from onOpen on the same thread; the method is synchronized, so
            // other threads wait instead.
            if (isInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }
            try {
                isInitializing = true;
                // The external file is opened without the helper, so onCreate and onUpgrade never
                // run here; the version check in openDb covers that.
                database = SQLiteDatabase.openOrCreateDatabase(dbPathToUse,
                        null);
                onOpen(database);
                return database;
            } finally {
                // Reset in finally so that a failed open does not leave later calls throwing the
                // recursion error.
                isInitializing = false;
            }
        }
        return database;
    }

    /**
     * Reads go through getWritableDatabase too, so they reach the same file.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * @return True if is a new version database.
     */
    public synchronized boolean isNewVersion() {
        return newVersion;
    }

    public synchronized void beginTransaction() {
        if (db == null) {
            throw new SQLException(
                    "Database must be opened before begin transaction!");
        }
        // The inTransaction checks keep these helpers from nesting: a second begin does nothing,
        // and end or commit outside a transaction does nothing.
        if (!db.inTransaction()) {
            db.beginTransaction();
        }
    }

    public synchronized void endTransaction() {
        if (db == null) {
            throw new SQLException(
                    "Database must be opened before end transaction!");
        }
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    public synchronized void commitTransaction() {
        if (db == null) {
            throw new SQLException(
                    "Database must be opened before commit transaction!");
        }
        if (db.inTransaction()) {
            // Only marks success; the changes are kept when endTransaction is called afterwards.
            db.setTransactionSuccessful();
        }
    }

    /**
     * Close the DB database.
     */
    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
        }
        // Nulling the handle makes isOpened false, and the next getWritableDatabase call opens a
        // fresh one.
        db = null;
    }

    public synchronized boolean isOpened() {
        return (db != null ? db.isOpen() : false);
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public String getDbDatabaseName() {
        return dbDatabaseName;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public boolean isUseLocal() {
        return useLocal;
    }
}
