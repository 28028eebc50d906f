/*
 * Checks BannerAd's cache lifetime: a ready ad ignores load(), an ad older than its lifetime is no
 * longer ready and loads again, and a negative lifetime keeps a loaded ad.
 */
package co.mellevel.lib.ad.base;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.nativead.BannerAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBaseTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void anAdPastItsCacheLifetimeLoadsAgain() throws Exception {
        AdTestSupport.Counter target = new AdTestSupport.Counter();
        BannerAd ad = new BannerAd(app(), "unit-1");
        ad.target = target;
        ad.setCacheExpireMinutes(5);
        ad.load();
        await(ad::isReady, 5000);
        // A second load while the ad is ready starts nothing.
        ad.load();
        assertFalse(ad.isLoading());

        // Backdating the load by 6 minutes against a 5-minute lifetime makes the ad expired and
        // not ready.
        ad.loadedTime = System.currentTimeMillis() - 6 * 60 * 1000L;
        assertTrue(ad.isCacheExpired());
        assertFalse(ad.isReady());
        ad.load();
        await(ad::isReady, 5000);
        assertEquals(2, target.loaded);

        // without a lifetime a loaded ad is kept
        ad.setCacheExpireMinutes(-1);
        // With lifetime -1, even a load time of 1 ms after the epoch does not expire.
        ad.loadedTime = 1;
        assertFalse(ad.isCacheExpired());
    }
}
