/*
 * Exercises the players and scores content provider through a ContentResolver: insert, type,
 * query, update and delete on collection and id URIs, then opens the card's database file directly
 * to see where the rows landed. The other tests cover how a volume is chosen. The external volume
 * needs a mounted card and a database that opens; without them, external queries return null and
 * external inserts throw, while the internal volume keeps working. URIs the provider does not
 * match throw on every call.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.selmetec.MemoryTestPro.db.DBStore.Data.Players;
import com.selmetec.MemoryTestPro.db.DBStore.Data.Scores;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The players and scores content provider. */
public class ProviderTest extends AppTestCase {

	/**
	 * The fixed path where the external volume's database file is expected under the card root.
	 */
	private static final File EXTERNAL_DB = new File("/sdcard/selmetec/memory/db/external.db");

	private static ContentValues player(String id, int score) {
		ContentValues v = new ContentValues();
		v.put(Players.EXTERNAL_ID, id);
		v.put(Players.NAME, id);
		v.put(Players.SCORE, score);
		return v;
	}

	private static ContentValues score(String id, long date, int score) {
		ContentValues v = new ContentValues();
		v.put(Scores.PLAYER_ID, id);
		v.put(Scores.DATE, date);
		v.put(Scores.SCORE, score);
		return v;
	}

	/**
	 * Reads the count and closes the cursor, so callers can pass a query inline.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void j22_providerKeepsPlayersAndScoresOnMountedCard() throws Exception {
		startApp();
		ContentResolver r = activity.getContentResolver();
		Uri ann = r.insert(Players.EXTERNAL_CONTENT_URI, player("ann", 5));
		r.insert(Players.EXTERNAL_CONTENT_URI, player("bob", 8));
		// The first player row gets id 1, and insert returns the collection URI with that id
		// appended.
		assertEquals(Players.EXTERNAL_CONTENT_URI + "/1", ann.toString());
		assertEquals(Players.CONTENT_TYPE, r.getType(Players.EXTERNAL_CONTENT_URI));
		assertEquals(Players.ENTRY_CONTENT_TYPE, r.getType(ann));
		assertEquals(Scores.CONTENT_TYPE, r.getType(Scores.EXTERNAL_CONTENT_URI));
		assertEquals(Scores.ENTRY_CONTENT_TYPE, r.getType(Uri.withAppendedPath(Scores.EXTERNAL_CONTENT_URI, "3")));
		// An id URI limits the query to that single row.
		Cursor c = r.query(ann, null, null, null, "_id");
		assertTrue(c.moveToFirst());
		assertEquals("ann", c.getString(c.getColumnIndex(Players.NAME)));
		assertEquals(1, c.getCount());
		c.close();
		ContentValues raise = new ContentValues();
		raise.put(Players.SCORE, 9);
		assertEquals(1, r.update(ann, raise, null, null));
		c = r.query(Players.EXTERNAL_CONTENT_URI, null, null, null, Players.SCORE);
		assertTrue(c.moveToFirst());
		assertEquals("ann", c.getString(c.getColumnIndex(Players.NAME)));
		c.close();
		Uri first = r.insert(Scores.EXTERNAL_CONTENT_URI, score("ann", 100, 10));
		r.insert(Scores.EXTERNAL_CONTENT_URI, score("ann", 200, 20));
		r.insert(Scores.EXTERNAL_CONTENT_URI, score("bob", 300, 30));
		assertEquals(2, count(r.query(Scores.EXTERNAL_CONTENT_URI, null, "player_id=?", new String[] { "ann" }, "date")));
		// An id URI deletes exactly that row; the next delete uses a selection instead.
		assertEquals(1, r.delete(first, null, null));
		assertEquals(1, r.delete(Scores.EXTERNAL_CONTENT_URI, "player_id=?", new String[] { "bob" }));
		assertEquals(1, r.delete(Players.EXTERNAL_CONTENT_URI, "player_id=?", new String[] { "bob" }));
		// all of it is on the card
		SQLiteDatabase file = SQLiteDatabase.openDatabase(EXTERNAL_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, count(file.rawQuery("SELECT * FROM players WHERE score=9", null)));
		assertEquals(1, count(file.rawQuery("SELECT * FROM scores WHERE date=200", null)));
		file.close();
		// ejecting the card detaches its database
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		idle();
		assertNull(r.query(Players.EXTERNAL_CONTENT_URI, null, null, null, "_id"));
	}

	/** A card database that does not open leaves its volume detached, as without a card. */
	@Test
	public void externalDatabaseThatDoesNotOpenStaysDetached() throws Exception {
		// Creates the card folders up to the parent of db, then makes db a plain file so the
		// database directory cannot be created.
		EXTERNAL_DB.getParentFile().getParentFile().mkdirs();
		assertTrue(EXTERNAL_DB.getParentFile().createNewFile()); // a file where the db folder goes
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		assertNull(r.query(Players.EXTERNAL_CONTENT_URI, null, null, null, "_id"));
	}

	@Test
	public void providerUsesInternalVolumeWithoutCardAndRefusesUnknownUris() {
		// With the card unmounted, only the internal volume is attached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		assertNotNull(r.insert(Players.INTERNAL_CONTENT_URI, player("ann", 5)));
		assertEquals(1, count(r.query(Players.INTERNAL_CONTENT_URI, null, null, null, "_id")));
		// Nothing is created on the card while it is unmounted.
		assertFalse(EXTERNAL_DB.exists());
		assertNull(r.query(Players.EXTERNAL_CONTENT_URI, null, null, null, "_id"));
		try {
			// Writes to a detached volume throw UnsupportedOperationException instead of returning
			// null.
			r.insert(Scores.EXTERNAL_CONTENT_URI, score("ann", 1, 1));
			fail();
		} catch (UnsupportedOperationException e) {
		}
		// One path the provider does not know, and one player id URI whose last segment is not a
		// number.
		Uri[] unknown = { Uri.parse("content://com.selmetec.MemoryTestPro.providers/internal/data/cards"),
				Uri.withAppendedPath(Players.INTERNAL_CONTENT_URI, "ann") };
		for (Uri u : unknown) {
			try {
				r.query(u, null, null, null, "_id");
				fail();
			} catch (IllegalStateException e) {
			}
			try {
				r.getType(u);
				fail();
			} catch (IllegalStateException e) {
			}
			try {
				r.insert(u, player("bob", 1));
				fail();
			} catch (UnsupportedOperationException e) {
			}
			try {
				r.update(u, player("bob", 1), null, null);
				fail();
			} catch (UnsupportedOperationException e) {
			}
			try {
				r.delete(u, null, null);
				fail();
			} catch (UnsupportedOperationException e) {
			}
		}
		// The failed calls leave the single internal row untouched.
		assertEquals(1, count(r.query(Players.INTERNAL_CONTENT_URI, null, null, null, "_id")));
	}
}
