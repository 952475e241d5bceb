// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloaded images kept as files in the app's cache folder, one file per key.
 */
public class BannerImagesStore {

	private static BannerImagesStore instance;

	private final File dir;

	private BannerImagesStore(File dir) {
		this.dir = dir;
	}

	/**
	 * Called by the application at onCreate.
	 */
	public static synchronized void init(Context ctx) {
		instance = new BannerImagesStore(new File(ctx.getCacheDir(), "images"));
	}

	public static synchronized BannerImagesStore getInstance() {
		return instance;
	}

	public boolean contains(String key) {
		return new File(dir, key).exists();
	}

	/**
	 * Writes the stream under the key. The file appears only once complete, so contains never
	 * sees half an image. The caller closes the stream.
	 */
	public void saveImage(String key, InputStream in) throws IOException {
		dir.mkdirs();
		File tmp = File.createTempFile("image", ".tmp", dir);
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(new File(dir, key))) {
			tmp.delete();
			throw new IOException("cannot store image " + key);
		}
	}

	/**
	 * @return the stored image, or null when there is none or it does not decode
	 */
	public Bitmap getImage(String key) {
		return BitmapFactory.decodeFile(new File(dir, key).getPath());
	}
}
