/*
 * Loads, shows, taps and closes one FullAdmobAd and one FullFbAd through the test ad page. It
 * counts what each ad's target is told along the way. The admob ad is built with true and loads
 * again after closing. The fb ad is built with false, is not ready after closing, and its show()
 * then returns false.
 */
package co.mellevel.lib.ad.full;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.TestAds;

@RunWith(RobolectricTestRunner.class)
public class FullAdsTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    /** Shows the ad, taps its page and closes it. */
    private static void showTapAndClose(Callable<Boolean> show) throws Exception {
        assertTrue(show.call());
        // Reads the intent the show just started, which must name the test ad page.
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(TestAds.Page.class.getName(), page.getComponent().getClassName());
        ActivityController<TestAds.Page> controller = Robolectric.buildActivity(TestAds.Page.class, page).setup();
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Closing the page through pause, stop and destroy is what the ad reports as hidden.
        controller.pause().stop().destroy();
    }

    @Test
    public void fullScreenAdsLoadAndShow() throws Exception {
        AdTestSupport.Counter admobTarget = new AdTestSupport.Counter();
        FullAdmobAd admob = new FullAdmobAd(app(), "full-1", true);
        admob.target = admobTarget;
        admob.load();
        await(admob::isReady, 5000);

        showTapAndClose(admob::show);
        assertEquals(1, admobTarget.shown);
        assertEquals(1, admobTarget.clicked);
        assertEquals(1, admobTarget.hidden);
        // auto reload requests the next one once the shown one is closed
        await(admob::isReady, 5000);
        assertEquals(2, admobTarget.loaded);

        AdTestSupport.Counter fbTarget = new AdTestSupport.Counter();
        FullFbAd fb = new FullFbAd(app(), "fb-1", false);
        fb.target = fbTarget;
        fb.load();
        await(fb::isReady, 5000);
        showTapAndClose(fb::show);
        assertEquals(1, fbTarget.shown);
        assertEquals(1, fbTarget.clicked);
        assertEquals(1, fbTarget.hidden);
        // Without reload the closed fb ad stays not ready, and a further show is refused.
        assertFalse(fb.isReady());
        assertFalse(fb.show());
    }
}
