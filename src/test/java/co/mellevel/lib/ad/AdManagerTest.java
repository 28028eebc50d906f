/*
 * Tests how AdManager turns the remote config's ad_placement and id_config into placements, and
 * how it loads ads for a placement. Each test resets SDK state, publishes config through
 * AdTestSupport, then reads placements through loadPlacements, or reads loaded ads through
 * fetchAdOfType. Ad instances are shared by identifier and kept in AdManager.placementCache, so
 * tests clear that cache to force a rebuild.
 */
package co.mellevel.lib.ad;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.full.FullAdmobAd;
import co.mellevel.lib.ad.nativead.BannerAd;
import co.mellevel.lib.ad.placement.Placement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    private static void firstLaunch(long time) {
        // commit() writes synchronously, so the first-launch time is in place before placements
        // are built.
        app().getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit().putLong("first_launch_time", time).commit();
    }

    @Test
    public void placementsAreBuiltFromTheRemoteConfigSharingOneAdPerIdentifier() {
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms, which makes this user ten days old.
        firstLaunch(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        AdTestSupport.publish("com_config.default", "{'ad_placement': {"
                + "'main': {'config': ['native', 'full', 'odd', 'missing', 'half1', 'half2']},"
                + "'off': {'enable': false, 'config': ['native']}, 'empty': {'config': []}},"
                + "'id_config': {'native': {'type': 'native_advanced_admob', 'id': 'n1', 'fresh_id': 'n1-fresh'},"
                + "'full': {'type': 'full_admob', 'id': 'f1', 'mix_id': 'f1-mix', 'mix_ratio': 100},"
                + "'odd': {'type': 'native_unknown', 'id': 'x'},"
                + "'half1': {'type': 'full_admob', 'id': 'h1', 'placement_ratio': 50},"
                + "'half2': {'type': 'full_admob', 'id': 'h2', 'placement_ratio': 50}}}");

        HashMap<String, Placement> placements = AdManager.getInstance(app()).loadPlacements(app());

        // A placement with an empty config list is left out, while a disabled one is still built.
        assertFalse(placements.containsKey("empty"));
        assertFalse(placements.get("off").isEnabled());
        // Of the six identifiers, 'missing' has no id_config entry and is dropped as well. That
        // leaves native, full and one of half1/half2.
        List<AdBase> ads = placements.get("main").getAds();
        // unknown types are skipped; of the two ads that share a placement ratio one is picked
        assertEquals(3, ads.size());
        assertTrue(ads.get(0) instanceof BannerAd);
        // an old user gets the plain id; mix_ratio 100 always takes the mix id
        assertEquals("n1", ads.get(0).getId());
        assertEquals("f1-mix", ads.get(1).getId());
        assertTrue(ads.get(2).getId().startsWith("h"));
        // 'native' appears in both 'main' and 'off', and both placements hold the very same
        // instance.
        assertSame(ads.get(0), placements.get("off").getAds().get(0));
        // A second load reuses the cached ad instances rather than building new ones.
        assertSame(ads.get(1), AdManager.getInstance(app()).loadPlacements(app()).get("main").getAds().get(1));

        // a new user gets the fresh id
        AdManager.placementCache.clear();
        // A first launch of now makes this a new user once the cache is cleared.
        firstLaunch(System.currentTimeMillis());
        assertEquals("n1-fresh", AdManager.getInstance(app()).loadPlacements(app()).get("main").getAds().get(0).getId());
    }

    @Test
    public void aFailedLoadTellsTheTargetAndMovesToTheNextAd() throws Exception {
        // 'broken' has an empty id, so its load fails and the placement falls through to 'full'.
        AdTestSupport.publish("com_config.default", "{'ad_placement': {'main': {'config': ['broken', 'full']}},"
                + "'id_config': {'broken': {'type': 'native_advanced_admob', 'id': ''},"
                + "'full': {'type': 'full_admob', 'id': 'f1'}}}");
        AdTestSupport.Counter target = new AdTestSupport.Counter();

        AdManager.loadAd(app(), "main", target);
        // The wait ends once the fallback ad has loaded; by then the failure has already been
        // counted.
        await(() -> AdManager.fetchAdOfType("main", "full_admob") != null, 5000);

        assertEquals(1, target.failed);
        assertEquals(1, target.loaded);
        assertNull(AdManager.fetchAdOfType("main", "native_advanced_admob"));
        assertTrue(AdManager.fetchAdOfType("main", "full_admob") instanceof FullAdmobAd);
        // A fetched ad keeps a reference to the placement it was loaded for.
        assertNotNull(AdManager.fetchAdOfType("main", "full_admob").getPlacement());
    }

    @Test
    public void anAdSkippedByRatioInOnePlacementStaysWithThePlacementThatKeepsIt() {
        // Fixes the random bucket at 50 so 'rare', with placement ratio 10, is decided the same
        // way on every load.
        ReflectionHelpers.setStaticField(AdManager.class, "randomBucket", 50);
        AdTestSupport.publish("com_config.default", "{'ad_placement': {'before': {'config': ['rare']},"
                + "'main': {'config': ['full']}, 'after': {'config': ['rare']}},"
                + "'id_config': {'full': {'type': 'full_admob', 'id': 'f1'},"
                + "'rare': {'type': 'full_admob', 'id': 'f1', 'placement_ratio': 10}}}");

        // 'rare' shares unit id f1 with 'full' and sits in the placements on either side of
        // 'main'. The test checks that two loads still hand 'main' the same instance.
        AdBase ad = AdManager.getInstance(app()).loadPlacements(app()).get("main").getAds().get(0);

        assertSame(ad, AdManager.getInstance(app()).loadPlacements(app()).get("main").getAds().get(0));
    }
}
