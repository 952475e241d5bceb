// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads.impl;

import android.view.ViewGroup;

import com.agilefusion.game.AgileFusionActivity;
import com.qualara.android.ad.AdManager;

/**
 * Keeps its view and shows no ad; hands the activity's app id to AdManager.
 */
public class RhythmInterstitialAd extends PlainAd {

	@Override
	public void init(ViewGroup wrapper, int viewId) {
		super.init(wrapper, viewId);
		AdManager.setAppId(((AgileFusionActivity) wrapper.getContext()).getRhythmAppId());
	}
}
