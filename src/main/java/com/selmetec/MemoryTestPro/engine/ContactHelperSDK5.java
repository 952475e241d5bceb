/*
 * Collects up to max contact photos through ContactsContract, walking contacts in ascending ID
 * order. Each photo stream is decoded and scaled to 32x32 without filtering. Contacts with no
 * photo stream, or with a photo that does not decode, are skipped. Any thrown error stops the
 * walk, and the photos gathered so far are returned. ContactExtractor treats a list shorter than
 * requested as failure.
 */
package com.selmetec.MemoryTestPro.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactHelperSDK5 {
	private static final String TAG = ContactHelperSDK5.class.getSimpleName();

	public ArrayList<Bitmap> loadFor5AndMore(Context context, int max) {
		ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
		ContentResolver cr = context.getContentResolver();

		String[] personProjection = { ContactsContract.Contacts._ID };

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, personProjection, null, null,
			        ContactsContract.Contacts._ID + " ASC");
			if (cursor != null && cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				while (!cursor.isAfterLast()) {
					Uri personUri = ContentUris.withAppendedId(
					        ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idx));

					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
					        personUri);

					if (input != null) {
						Bitmap photo = BitmapFactory.decodeStream(input);
						// The stream is closed as soon as decoding ends, before scaling.
						input.close();
						// A photo that does not decode is passed over.
						if (photo != null) {
							Bitmap bmp = Bitmap.createScaledBitmap(photo, 32, 32, false);
							photos.add(bmp);
							// Breaking at max keeps the list at most max long; for example, with
							// max 3 the fourth photo is never read.
							if (photos.size() >= max) {
								break;
							}
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Throwable e) {
		} finally {
			// Closes the cursor after a normal end, a break, or a caught error.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return photos;
	}
}
