// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads;

import android.widget.TextView;

/**
 * Keeps the full-page ads like BannerMediation keeps banners; the game also names the title view
 * shown over them. No full-page ad is ever shown here.
 */
public abstract class FullPageMediation extends BannerMediation {

	protected abstract TextView findTitle();
}
