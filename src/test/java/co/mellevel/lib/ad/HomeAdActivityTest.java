/*
 * Opens HomeAdActivity for each of the four home ad layout types and checks the ad round trip. For
 * each layout it publishes a home_ad_config with two entries, loads the home_full placement and
 * opens the page. It checks the page's layout and then presses back. Back must finish the page,
 * clear AdManager.initialized and reload the ad with a different entry.
 */
package co.mellevel.lib.ad;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.full.FullHomeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TestAds;

@RunWith(RobolectricTestRunner.class)
public class HomeAdActivityTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void thePageOpensInEachLayoutAndBackRefreshesTheAd() throws Exception {
        // A plain host activity serves as the context for loading the ad.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        String icon = TestAds.imageUrl(app(), "home-icon", 64, 64, Color.BLUE);
        String image = TestAds.imageUrl(app(), "home-image", 320, 480, Color.GREEN);
        // Each pair is a layout_type and a view the page must contain in that layout.
        int[][] layouts = {{1, R.id.imageViewAdPicShadow}, {2, R.id.ratingTextView}, {3, R.id.adImageView},
                {4, R.id.lottieAnimationView}};
        for (int[] layout : layouts) {
            // For layout 2 this yields icon 'i2.png', image 'p2.png' and layout_type 2; the file
            // names change per pass so each layout gets its own files.
            String entry = "'icon_url': '" + icon + "', 'icon_name': 'i" + layout[0] + ".png', 'image_url': '" + image
                    + "', 'image_name': 'p" + layout[0] + ".png', 'layout_type': " + layout[0];
            // Two entries are published so the reload after back can come back with the other
            // name, which the final assertion requires.
            AdTestSupport.publish("home_ad_config", "{'home_full': [{'content_id': 'a', 'ad_name': 'A', " + entry
                    + "}, {'content_id': 'b', 'ad_name': 'B', " + entry + "}]}");
            AdManager.loadAd(main, "home_full", null);
            await(() -> AdManager.fetchAdOfType("home_full", "full_home") != null, 5000);
            FullHomeAd ad = (FullHomeAd) AdManager.fetchAdOfType("home_full", "full_home");
            // The shown name is remembered so the reload after back can be compared with it.
            String shown = ad.adName;

            ActivityController<HomeAdActivity> page = Robolectric.buildActivity(HomeAdActivity.class,
                    new Intent(app(), HomeAdActivity.class).putExtra("ad_placement", "home_full")).setup();
            assertFalse(page.get().isFinishing());
            assertNotNull(page.get().findViewById(layout[1]));
            // AdManager.initialized stays true while the page is open.
            assertTrue(AdManager.initialized);

            page.get().onBackPressed();
            assertTrue(page.get().isFinishing());
            assertFalse(AdManager.initialized);
            await(ad::isReady, 5000);
            assertNotEquals(shown, ad.adName);
            // The page is destroyed before the next layout's pass begins.
            page.destroy();
        }
    }
}
