package co.mellevel.lib.stat;

import co.mellevel.lib.util.AccountHelper;

import com.velvovia.vpn.app.AppContext;

import java.util.Random;

/**
 * The app type that the manifest meta-data "app_type" names (0 when missing); it picks the
 * server API. Also numbers this run of the app for its events.
 */
public class AppTypeManager {

    private static final AppTypeManager instance = new AppTypeManager();

    /**
     * Chosen once per process: a number from 0 up to, not including, Integer.MAX_VALUE.
     */
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);

    public static AppTypeManager getInstance() {
        return instance;
    }

    public int getAppType() {
        // The meta-data must be an integer; any other type fails the cast.
        return (Integer) AccountHelper.getMetaData(AppContext.getInstance(), "app_type", 0);
    }

    public int getSessionId() {
        return sessionId;
    }
}
