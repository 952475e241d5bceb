// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.data;

/**
 * An app offered in the store, named by its package.
 */
public class AppData {
	public String appPackage;
}
