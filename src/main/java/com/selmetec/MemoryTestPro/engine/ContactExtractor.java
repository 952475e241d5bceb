/*
 * Keeps one shared, static array of contact photos for the game. The array is filled either from
 * PNG files cached on external storage or, on a low-priority background thread, from the device's
 * contacts. requestAndSaveContactPhotosInBackground tries the cached files first. If every file
 * decodes, it switches the Constants set tables to their contact versions at once. Otherwise the
 * thread reads photos through ContactHelperSDK5, writes them with saveContactBitmapAsFiles, and
 * switches the tables only when that write succeeds. contactPhotoStore is left null whenever
 * either path finds fewer than GameController.IMAGES_COUNT photos.
 */
package com.selmetec.MemoryTestPro.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.controllers.GameController;
import com.selmetec.MemoryTestPro.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactExtractor {
	private static final String SAVE_IMAGE_PATH = "/sdcard/selmetec/memory/contacts";
	private static final String SAVE_IMAGE_FILE_PREFIX = "contact";

	/**
	 * Volatile because the loader thread assigns it while other threads read it through
	 * getContactPhotos and haveEngoughContactPhotos.
	 */
	static volatile Bitmap[] contactPhotoStore = null;

	public static boolean loadContactBitmapFromFiles(Context context) {
		boolean result = true;
		contactPhotoStore = new Bitmap[GameController.IMAGES_COUNT];
		for (int i = 0; i < GameController.IMAGES_COUNT; i++) {
			// Files are named by index, so with IMAGES_COUNT of 3 the names are contact0.png,
			// contact1.png and contact2.png; decodeFile yields null for a missing or unreadable
			// file.
			contactPhotoStore[i] = BitmapFactory
					.decodeFile(SAVE_IMAGE_PATH + "/" + SAVE_IMAGE_FILE_PREFIX + i + ".png");
			// The first missing file ends the loop, and later indexes are not read.
			if (contactPhotoStore[i] == null) {
				result = false;
				break;
			}
		}

		if (!result) {
			// Dropping the partial array makes haveEngoughContactPhotos report false.
			contactPhotoStore = null;
		}

		return result;
	}

	/**
	 * Writes each element of contactPhotoStore under the same index names the loader reads, so a
	 * later run gets them back in order. contactPhotoStore must be non-null here. It returns false
	 * if the directory cannot be made or any file cannot be opened or closed.
	 */
	public static boolean saveContactBitmapAsFiles(Context context) {
		FileOutputStream fOut;
		File sdCardDirectory = new File(SAVE_IMAGE_PATH);
		boolean result = sdCardDirectory.exists();
		if (!result) {
			result = sdCardDirectory.mkdirs();
		}

		if (result) {
			for (int i = 0; i < contactPhotoStore.length; i++) {
				Bitmap bitmap = contactPhotoStore[i];
				try {
					File image = new File(SAVE_IMAGE_PATH, SAVE_IMAGE_FILE_PREFIX
							+ i + ".png");
					// The result of createNewFile is ignored; FileOutputStream then truncates any
					// existing file of that name.
					image.createNewFile();
					fOut = new FileOutputStream(image);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				// Save the image
				if (fOut != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}

				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A second close after a failed flush or close releases the stream before
					// giving up.
					IOUtils.closeQuietly(fOut);
					return false;
				}
			}
		}

		return result;
	}

	public static boolean haveEngoughContactPhotos(){
		return contactPhotoStore != null;
	}
	
	public static Bitmap[] getContactPhotos() {
		return contactPhotoStore;
	}

	public static void requestAndSaveContactPhotosInBackground(final Context context) {
		Thread loading = new Thread() {
			@Override
			public void run() {
				try {
					super.run();
					ArrayList<Bitmap> list = loadCallContactPhotos(context,
							GameController.IMAGES_COUNT);
					// Too few photos: each one is recycled to free its pixel memory, and the
					// default sets stay in use.
					if (list.size() < GameController.IMAGES_COUNT) {
						for (Bitmap bitmap : list) {
							bitmap.recycle();
						}
						contactPhotoStore = null;
						return;
					}

					// The helper stops at max, so this array has exactly IMAGES_COUNT entries.
					contactPhotoStore = list.toArray(new Bitmap[0]);
					// The tables switch only once the files exist, so the next start takes the
					// fast file path.
					if (saveContactBitmapAsFiles(context)) {
						Constants.sets_names = Constants.sets_names_with_contacts;
						Constants.sets_credit = Constants.sets_credit_with_contacts;
						Constants.sets = Constants.sets_with_contacts;
					}
				} catch (Exception e) {
				}
			}
		};

		// The file check runs on the calling thread; only the contacts query and the write run in
		// the background.
		if (!loadContactBitmapFromFiles(context)) {
			loading.setPriority(Thread.MIN_PRIORITY);
			loading.start();
		} else {
			Constants.sets_names = Constants.sets_names_with_contacts;
			Constants.sets_credit = Constants.sets_credit_with_contacts;
			Constants.sets = Constants.sets_with_contacts;
		}

	}

	// Contact photos are only read on Eclair and later
	private static ArrayList<Bitmap> loadCallContactPhotos(Context context, int max) {
		// An empty list fails the caller's size check, so older devices keep the default sets.
		if (!Settings.isAtleastEclair()) {
			return new ArrayList<Bitmap>();
		}

		return new ContactHelperSDK5().loadFor5AndMore(context, max);
	}
}
