/*
 * Loads native ads and checks how they render and reload. loadBanner publishes the
 * admob_advanced_ad_config ad_type, so the same BannerAd class yields an app install view or a
 * content view. Each BannerAd test waits for both bitmaps before rendering. InterstitialAd is
 * built with a 300 by 250 size and must load only once until destroyAd() clears it.
 */
package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.R;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    private static BannerAd loadBanner(String adType, AdTestSupport.Counter target) throws Exception {
        // The published ad_type picks the native format: "app_install_ad" renders a
        // NativeAppInstallAdView and "content_ad" a NativeContentAdView.
        AdTestSupport.publish("admob_advanced_ad_config", "{'ad_type': '" + adType + "'}");
        BannerAd ad = new BannerAd(app(), "unit-" + adType);
        ad.target = target;
        ad.load();
        // Ready alone is not enough, because the icon and image bitmaps arrive separately and
        // render would leave them empty.
        await(() -> ad.isReady() && ad.iconBitmap != null && ad.imageBitmap != null, 5000);
        return ad;
    }

    @Test
    public void aBannerAdRendersItsAssetsAndReportsItsClick() throws Exception {
        AdTestSupport.Counter target = new AdTestSupport.Counter();
        BannerAd install = loadBanner("app_install_ad", target);
        FrameLayout parent = new FrameLayout(app());
        install.renderAd(parent);

        View view = parent.getChildAt(0);
        assertTrue(view instanceof NativeAppInstallAdView);
        // The headline is "Test ad " followed by the unit id, here "unit-app_install_ad".
        assertEquals("Test ad unit-app_install_ad", ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_body).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.ad_icon)).getDrawable());
        assertNotNull(((ImageView) view.findViewById(R.id.ad_image)).getDrawable());
        assertEquals(1, target.loaded);

        // The click reaches the target once and shows the forwarding progress view.
        view.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(1, target.clicked);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressForwarding).getVisibility());
        // the next render puts the call to action back
        install.renderAd(parent);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_call_to_action).getVisibility());

        // The same target is reused, so its counts keep growing across both banners.
        BannerAd content = loadBanner("content_ad", target);
        content.renderAd(parent);
        assertTrue(parent.getChildAt(0) instanceof NativeContentAdView);
        assertNotNull(((ImageView) parent.getChildAt(0).findViewById(R.id.ad_icon)).getDrawable());
    }

    @Test
    public void aNativeExpressAdLoadsOnceUntilDestroyed() throws Exception {
        AdTestSupport.Counter target = new AdTestSupport.Counter();
        InterstitialAd ad = new InterstitialAd(app(), "express-1", 300, 250);
        ad.target = target;

        ad.load();
        await(ad::isReady, 5000);
        // Both a second load and a reload while ready are ignored, so only one load is counted.
        ad.load();
        ad.reload();
        await(() -> !ad.isLoading(), 5000);
        assertEquals(1, target.loaded);

        // destroyAd() clears the ready state, so the next load() runs and brings the count to 2.
        ad.destroyAd();
        assertFalse(ad.isReady());
        ad.load();
        await(ad::isReady, 5000);
        assertEquals(2, target.loaded);
    }
}
