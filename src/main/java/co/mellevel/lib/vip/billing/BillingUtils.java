package co.mellevel.lib.vip.billing;

import android.support.v7.app.AppCompatActivity;

/**
 * What billing does each time a screen that buys comes back.
 */
public class BillingUtils {

    /** Sends the bonus claims that could not be verified before. */
    public static void handleResume(AppCompatActivity activity) {
        // The application context goes on, not the activity that just resumed.
        BonusVerifyThread.retryPendingBonuses(activity.getApplicationContext());
    }
}
