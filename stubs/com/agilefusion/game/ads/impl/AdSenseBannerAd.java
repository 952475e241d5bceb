// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads.impl;

import android.view.ViewGroup;

/**
 * Keeps its view and shows no ad.
 */
public class AdSenseBannerAd extends PlainAd {

	public void init(ViewGroup wrapper, int viewId, boolean testMode) {
		init(wrapper, viewId);
	}
}
