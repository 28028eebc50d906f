// Stand-in for Firebase Remote Config (no registry serves it). Values come from the defaults
// (an XML defaults resource) and from what is published with publish(), which plays the
// console's part: fetch() takes the published values, activateFetched() makes them current.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private static final Map<String, String> published = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The console's part: the values that the next fetch() receives. */
    public static synchronized void publish(Map<String, String> values) {
        published.clear();
        published.putAll(values);
    }

    /**
     * The settings are ignored in this stub, unlike Firebase, which applies them to later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Reads a defaults resource of the form defaultsMap/entry/(key, value). */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    defaults.put(key, value == null ? "" : value);
                    key = value = null;
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            // Ignores the cache expiration and takes the published values at once, unlike
            // Firebase, which asks its server and may answer from a cached fetch.
            fetched = new HashMap<>(published);
        }
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
