package com.velviria.merchant_2017.listener;

/**
 * Click on the battery ring of a row (makes the bike ring).
 */
public interface RingClickListener {
    void onRingClick(int bikeId);
}
