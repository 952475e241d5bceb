// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.ads.impl;

/**
 * Keeps its view and shows no ad.
 */
public class AgileFusionGamesAd extends PlainAd {
}
