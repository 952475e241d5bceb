package com.selmetec.MemoryTestPro;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseArray;

/**
 * Strings of the app's resources, read once and kept by id.
 */
public class ResourceCache {

	private static ResourceCache instance;

	private Resources resources;
	private SparseArray<String> strings = new SparseArray<String>();

	private ResourceCache() {
	}

	public static synchronized ResourceCache getInstance() {
		if (instance == null)
			instance = new ResourceCache();
		return instance;
	}

	/**
	 * Takes the resources of the activity; the strings are read from them on first use.
	 */
	public void loadResources(Activity activity) {
		resources = activity.getApplicationContext().getResources();
		strings.clear();
	}

	/**
	 * @param id string resource id
	 * @return the string
	 */
	public String get(int id) {
		String s = strings.get(id);
		if (s == null) {
			s = resources.getString(id);
			strings.put(id, s);
		}
		return s;
	}
}
