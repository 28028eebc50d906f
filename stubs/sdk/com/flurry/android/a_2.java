// Stand-in for the Flurry analytics session calls, under the obfuscated name the project uses
// (no registry serves Flurry): a() tells whether a session is open, a(Context) opens one,
// b(Context) closes it; both are written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class a_2 {

    private static boolean sessionActive;

    public static synchronized boolean a() {
        return sessionActive;
    }

    public static synchronized void a(Context context) {
        sessionActive = true;
        Log.i("Flurry", "session start");
    }

    public static synchronized void b(Context context) {
        sessionActive = false;
        Log.i("Flurry", "session end");
    }
}
