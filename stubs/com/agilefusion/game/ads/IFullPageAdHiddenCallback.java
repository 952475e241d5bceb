// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads;

/**
 * Told when a full-page ad hides itself.
 */
public interface IFullPageAdHiddenCallback {
	void onFullPageAutomaticallyHidden();
}
