package co.mellevel.lib.ad;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads on a fresh start: no shared ad instances left from the last test, the remote config holding
 * what a test publishes, and a target that counts what it is told.
 */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    /** Publishes the remote config values (name, JSON text, ...) and makes them current. */
    public static void publish(String... namesAndValues) {
        Map<String, String> values = new HashMap<>();
        // Takes name and value pairs. An odd count throws on the last name. No arguments publish
        // an empty map.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        FirebaseRemoteConfig.publish(values);
        RemoteConfigManager.initialize(app(), 0);
        // Lets the config work posted to the main looper finish before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears built placements so the next build reads the new values.
        AdManager.placementCache.clear();
    }

    /**
     * Counts each callback in a public field that tests read directly.
     */
    public static class Counter extends AdListenerAdapter {
        public int loaded;
        public int failed;
        public int clicked;
        public int shown;
        public int hidden;

        @Override
        public void onAdLoaded() {
            loaded++;
        }

        @Override
        public void onAdFailed() {
            failed++;
        }

        @Override
        public void onAdClicked() {
            clicked++;
        }

        @Override
        public void show() {
            shown++;
        }

        @Override
        public void hide() {
            hidden++;
        }
    }
}
