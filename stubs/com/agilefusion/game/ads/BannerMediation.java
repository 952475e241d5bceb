// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads;

import android.util.SparseArray;

/**
 * Keeps the ads a game sets up, by index. The stand-in ads show nothing.
 */
public abstract class BannerMediation {

	private final SparseArray<IAd> banners = new SparseArray<IAd>();

	/**
	 * Called by the activity once its content view is set.
	 */
	public void initialize() {
		performInitializationOfBanners();
	}

	protected abstract void performInitializationOfBanners();

	protected void addBanner(int index, IAd ad) {
		banners.put(index, ad);
	}
}
