package com.velvovia.vpn.diagnose;

/**
 * Hears the speed test: each sample, then the average.
 */
public interface SpeedCallback {

    /** progress runs from 0.05 to 1; rate is in bytes per second. */
    void onSpeedUpdate(float progress, float rate);

    /** The average in bytes per second, outliers left out. */
    void onSpeedResult(float speed);
}
