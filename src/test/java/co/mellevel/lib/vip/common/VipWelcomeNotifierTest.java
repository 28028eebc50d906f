/*
 * Checks under Robolectric that the VIP welcome notification for a given day count is posted,
 * shows that count in its text, and opens VipWelcomeActivity with the free_vip extra set.
 */
package co.mellevel.lib.vip.common;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.vip.activity.VipWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipWelcomeNotifierTest {

    @Test
    public void notificationFourOpensTheFreeVipWelcome() {
        VipWelcomeNotifier.showWelcomeNotification(app(), 7);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifier must post under id 4, because the shadow manager looks the notification up
        // by that id.
        Notification notification = shadowOf(nm).getNotification(4);
        assertEquals("You have 7 VIP days.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent, and its shadow returns the Intent it was built
        // from, so the target class and extras can be checked.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VipWelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("free_vip", false));
    }
}
