// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads.impl;

import android.view.View;
import android.view.ViewGroup;

import com.agilefusion.game.ads.IAd;

/**
 * Keeps its view and shows no ad: what every ad network stand-in here does.
 */
class PlainAd implements IAd {

	private ViewGroup wrapper;
	private View adView;

	@Override
	public void init(ViewGroup wrapper, int viewId) {
		this.wrapper = wrapper;
		this.adView = wrapper.findViewById(viewId);
	}
}
