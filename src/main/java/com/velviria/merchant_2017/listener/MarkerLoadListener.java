package com.velviria.merchant_2017.listener;

/**
 * Called on the main thread when the bike markers are on the map.
 */
public interface MarkerLoadListener {
    void loaded();
}
