// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.data;

/**
 * One item of a DataSupplier, with the row id.
 */
public class BaseDataItem {
	public long id;
}
