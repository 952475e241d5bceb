/*
 * Reads up to max contact photos through the older Contacts.People provider. It walks people in
 * name order and scales each photo to 32x32. Any thrown error ends the walk, and the photos
 * collected so far are returned. The cursor is closed whether or not the walk finishes.
 */
package com.selmetec.MemoryTestPro.engine;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactHelperSDK3 {
	private static final String TAG = ContactHelperSDK3.class.getSimpleName();
	public ArrayList<Bitmap> loadFor4AndLess(Context context, int max) {
		ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
		String[] personProjection = { Contacts.People._ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Contacts.People.CONTENT_URI, personProjection, null, null,
			        Contacts.People.NAME + " ASC");
			if (cursor != null && cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(Contacts.People._ID);
				while (!cursor.isAfterLast()) {
					Uri personUri = ContentUris.withAppendedId(
					        ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idx));

					Bitmap bmp = Bitmap.createScaledBitmap(
					        Contacts.People.loadContactPhoto(context, personUri, -1, null), 32, 32, false);
					if (bmp != null) {
						photos.add(bmp);
						// Stops as soon as max photos are held, so the list never grows past max.
						if (photos.size() >= max) {
							break;
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Throwable e) {
			// eat it here
		} finally {
			// Runs on success and on error, so the cursor is released even after a caught failure.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return photos;
	}
}
