// Stand-in for CloudTech's ad service (no registry serves its SDK; the service is not rebuilt):
// a native request for a slot id is filled on the main thread with a plain test ad whose texts
// name the slot and whose icon and image are local pictures (standin.TestAds); an empty slot id
// fails. Nothing is fetched.
package com.cloudtech.ads.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import standin.TestAds;

public class CTService {

    public static void init(Context context, String slotId) {
        Log.d("CTService", "init " + slotId);
    }

    public static void getNativeAd(final Context context, final String slotId, final CTAdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slotId == null || slotId.isEmpty()) {
                    listener.onAdviewGotAdFail("no slot id");
                    return;
                }
                listener.onAdviewGotAdSucceed(new CTNative(slotId,
                        TestAds.imageUrl(context, "ct-icon", 64, 64, Color.rgb(123, 31, 162)),
                        TestAds.imageUrl(context, "ct-image", 320, 180, Color.rgb(0, 151, 167)), listener));
            }
        });
    }
}
