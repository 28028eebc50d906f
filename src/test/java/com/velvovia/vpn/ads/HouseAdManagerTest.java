/*
 * Follows one house ad through its life. A remote config with a default entry and a per-country
 * entry is published, and the SIM country picks the "de" entry. Its images load, HouseAdActivity
 * shows it, the install button opens the store page, and an installed package closes the page. The
 * shown, click and install records are then read back from the stat file.
 */
package com.velvovia.vpn.ads;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ServerCache;

import com.velvovia.vpn.R;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.support.FileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TestAds;

@RunWith(RobolectricTestRunner.class)
public class HouseAdManagerTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void theCountrysHouseAdShowsAndRecordsShownClickAndInstall() throws Exception {
        // The SIM country "de" selects the "de" block over "default".
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        // With hideAdLabel set, the name "Tunnel(AD)" is expected to read as "Tunnel" everywhere
        // below.
        ServerCache.hideAdLabel = true;
        String icon = TestAds.imageUrl(app(), "house-icon", 64, 64, Color.BLUE);
        AdTestSupport.publish("house_ad_config", "{'default': {'name': 'Other', 'package': 'com.example.other'},"
                + "'de': {'name': 'Tunnel(AD)', 'package': 'com.example.tunnel', 'icon': '" + icon + "', 'btn_text': 'Get'}}");

        HouseAdManager.HouseAd ad = HouseAdManager.getHouseAdConfig();
        assertEquals("Tunnel", ad.name);
        final boolean[] ready = {false};
        // Images load asynchronously; the callback sets the flag that await polls for up to 5000
        // ms.
        ad.loadImages(houseAd -> ready[0] = true);
        await(() -> ready[0], 5000);

        ad.openHouseAd("main");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<HouseAdActivity> page = Robolectric.buildActivity(HouseAdActivity.class, intent).setup();
        assertEquals("Tunnel", ((TextView) page.get().findViewById(R.id.house_ad_name)).getText().toString());
        page.get().findViewById(R.id.house_ad_install).performClick();
        assertEquals("market://details?id=com.example.tunnel", shadowOf(app()).getNextStartedActivity().getDataString());
        // The click is recorded under the key "market:" plus the package name.
        assertTrue(HouseAdManager.isClicked("market:com.example.tunnel"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tunnel";
        shadowOf(app().getPackageManager()).installPackage(installed);
        // Pausing and resuming makes the page check again, and with the package now installed it
        // finishes itself.
        page.pause().resume();
        assertTrue(page.get().isFinishing());

        // The stat file holds one object per kind, each mapping a package name to true.
        JSONObject stat = new JSONObject(FileUtils.readText(AccountHelper.getFilePath(app(), "house_ad_stat.json"), "UTF-8"));
        for (String kind : new String[] {"shown", "click", "install"}) {
            assertTrue(kind, stat.getJSONObject(kind).getBoolean("com.example.tunnel"));
        }
    }
}
