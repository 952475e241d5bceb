// Stand-in for the ad SDK (com.qualara.android.ad) in this project, written from its callers.
package com.qualara.android.ad;

/**
 * An ad; AdManager only passes it around.
 */
public class AdView {
}
