/*
 * Holds process-wide static state: a start timestamp that stays zero until resetTimer runs, a
 * public enabled flag, and an availability check that asks the ad.
 */
package com.velvovia.vpn.ads;

import co.mellevel.lib.ad.base.AdBase;

public class AdLoadTimer {
    private static long startTime = 0;
    public static boolean enabled = false;

    public static void resetTimer() {
        startTime = System.currentTimeMillis();
    }

    public static long getStartTime() {
        return startTime;
    }

    public static boolean isAdReady(AdBase ad) {
        return ad.isAvailable();
    }
}
