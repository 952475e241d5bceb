package com.selmetec.MemoryTestPro.data;

/**
 * Options for starting a game: the chosen layout and set, and whether to load the saved game.
 */
public class GameData {
    public boolean load = false;    //flag requesting to load the saved game
    public int selectedLayout;
    public int selectedSet;
}
