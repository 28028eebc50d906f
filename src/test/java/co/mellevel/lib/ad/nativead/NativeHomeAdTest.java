/*
 * Tests the home-screen native ad. The ad picks one entry from the published "home_ad_config",
 * caches that entry's pictures and counts its shows in the "ad.prefs" preferences. setUp publishes
 * three entries and starts the show window now. In that window the "capped" entry already has two
 * shows, so the tests start with only the "c1" entry usable. The second test uses up c1 as well,
 * then moves the window start back past a day to show that reload resets the counters.
 */
package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.TestAds;

@RunWith(RobolectricTestRunner.class)
public class NativeHomeAdTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String icon = TestAds.imageUrl(app(), "home-icon", 64, 64, Color.BLUE);
        String image = TestAds.imageUrl(app(), "home-image", 320, 180, Color.GREEN);
        // The first entry names this app's own package, and the second already counts two shows
        // from the line below. The third, "c1", allows one show a day and carries both an icon and
        // an image, so it is the only one the ad can pick.
        AdTestSupport.publish("home_ad_config", "{'home_ad': ["
                + "{'content_id': 'own', 'app_pkg_name': '" + app().getPackageName() + "', 'ad_name': 'Installed'},"
                + "{'content_id': 'capped', 'ad_name': 'Capped', 'icon_url': '" + icon + "', 'icon_name': 'capped.png'},"
                + "{'content_id': 'c1', 'ad_name': 'Fresh', 'show_times': 1, 'icon_url': '" + icon + "', 'icon_name': 'c1_icon.png',"
                + " 'image_url': '" + image + "', 'image_name': 'c1_image.png'}]}");
        // commit writes synchronously, so the window start and the capped counter are stored
        // before any ad reads them.
        prefs().edit().putLong("pref_home_ad_show_time", System.currentTimeMillis()).putInt("capped", 2).commit();
    }

    /**
     * The test reads the counters the ad writes, so this name must match the preferences file the
     * ad uses.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void aHomeAdPicksAnEntryCachesItsPicturesAndTellsItsTarget() throws Exception {
        NativeHomeAd ad = new NativeHomeAd(activity, "main_home");
        AdTestSupport.Counter target = new AdTestSupport.Counter();
        ad.target = target;

        ad.load();
        // await polls the condition for up to 5000 ms, because loading and picture caching finish
        // off the test thread.
        await(ad::isReady, 5000);

        // the installed app and the entry shown twice today are skipped
        assertEquals("Fresh", ad.adName);
        assertEquals(1, target.loaded);
        assertTrue(new File(app().getCacheDir(), "pic/c1_icon.png").exists());
        assertTrue(new File(app().getCacheDir(), "pic/c1_image.png").exists());

        // Registering a view counts one show for the chosen entry, which moves c1 from 0 to 1.
        ad.registerView(new View(activity));
        assertEquals(1, prefs().getInt("c1", 0));
    }

    @Test
    public void theDailyShowCapHoldsUntilItsWindowEnds() throws Exception {
        // Setting c1 to its show_times of 1 leaves no usable entry, so loading ends without the ad
        // becoming ready.
        prefs().edit().putInt("c1", 1).commit();
        NativeHomeAd ad = new NativeHomeAd(activity, "main_home");
        ad.load();
        await(() -> !ad.isLoading(), 5000);
        assertFalse(ad.isReady());

        // Moving the window start back 25 hours puts it more than a day in the past. The reload
        // should then start a new window, clear the counters and make the entries usable again.
        prefs().edit().putLong("pref_home_ad_show_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        ad.reload();
        await(ad::isReady, 5000);
        // a new window wipes the counters
        assertEquals(0, prefs().getInt("capped", 0));
    }
}
