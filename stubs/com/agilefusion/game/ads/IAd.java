// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads;

import android.view.ViewGroup;

/**
 * An ad placed in the view with the given id inside the wrapper.
 */
public interface IAd {
	void init(ViewGroup wrapper, int viewId);
}
