/*
 * Checks that AdBannerView builds its AdView lazily: none while measured at width 0, one at the
 * first positive width, and no new one on a later measure at the same width. The load listener
 * fires a single time.
 */
package com.velvovia.vpn.ads;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {

    /**
     * Measures at an exact width with up to 2000 px of height. It then drains the main looper so
     * any work the banner posted to the main thread runs before the asserts.
     */
    private static void measure(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAdViewIsMadeOnceAtTheFirstRealWidthAndReportsTheLoad() {
        // A unit id is published to remote config and the manager initialized, so the banner has
        // an id to load. Idling lets the initialization finish.
        FirebaseRemoteConfig.publish(Collections.singletonMap("UNIT_ID", "banner-home"));
        RemoteConfigManager.initialize(app(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        final int[] loads = {0};
        AdBannerView banner = new AdBannerView(app());
        banner.setAdLoadedListener(() -> loads[0]++);

        measure(banner, 0);
        assertFalse(banner.isAdLoaded());
        assertEquals(0, banner.getChildCount());

        measure(banner, 1000);
        assertTrue(banner.isAdLoaded());
        assertEquals(1, loads[0]);
        AdView ad = (AdView) banner.getChildAt(0);
        float density = app().getResources().getDisplayMetrics().density;
        // The ad is scaled to fill the width. For example, at density 1 a width of 1000 px is 1000
        // dp, and 1000 / 250 gives a scale of 4; the int cast drops any fraction of a dp.
        assertEquals((int) (1000 / density) / 250f, ad.getScaleX(), 0.001f);

        measure(banner, 1000);
        assertSame(ad, banner.getChildAt(0));
        assertEquals(1, banner.getChildCount());
        assertEquals(1, loads[0]);
    }
}
