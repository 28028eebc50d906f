/*
 * Checks how RemoteConfigManager resolves a config name: a published remote value wins, a name
 * ending in .json is looked up remotely without that suffix, and a bundled asset answers when no
 * remote value exists. publishAndInitialize publishes the values, initializes the manager, then
 * idles the main looper so work it posted there runs before any lookup.
 */
package co.mellevel.lib.stat.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    private void publishAndInitialize(Map<String, String> values) {
        FirebaseRemoteConfig.publish(values);
        RemoteConfigManager.initialize(RuntimeEnvironment.getApplication(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteValueWinsAndJsonNamesDropTheSuffix() throws Exception {
        publishAndInitialize(Collections.singletonMap("server_list_opt", "{\"source\":\"remote\"}"));

        // Asked for server_list_opt.json, the manager returns the remote key server_list_opt
        // parsed as JSON.
        JSONObject config = RemoteConfigManager.getJsonConfig("server_list_opt.json");
        assertEquals("remote", config.getString("source"));
        assertEquals("{\"source\":\"remote\"}", RemoteConfigManager.getStringConfig("server_list_opt"));
    }

    @Test
    public void withoutRemoteValueTheAssetAnswersElseNull() throws Exception {
        publishAndInitialize(Collections.<String, String>emptyMap());

        JSONObject config = RemoteConfigManager.getJsonConfig("server_list_opt.json");
        // With nothing published, the bundled asset of that name supplies a DEFAULT entry holding
        // servers.
        assertTrue(config.getJSONObject("DEFAULT").has("servers"));
        assertTrue(RemoteConfigManager.getStringConfig("server_list_opt.json").contains("\"DEFAULT\""));
        // With false as the second argument the asset is not used, so the same name gives null.
        assertNull(RemoteConfigManager.getJsonConfigOrAssets("server_list_opt.json", false));
        // A name with neither a remote value nor an asset yields null from both getters.
        assertNull(RemoteConfigManager.getJsonConfig("missing.json"));
        assertNull(RemoteConfigManager.getStringConfig("missing.json"));
    }
}
