/*
 * Posts a notification announcing a free VIP period of the given number of days; tapping it opens
 * VipWelcomeActivity with the free_vip extra set and dismisses the notification.
 */
package co.mellevel.lib.vip.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;

public class VipWelcomeNotifier {

    public static void showWelcomeNotification(Context context, int days) {
        Intent intent = new Intent(context, VipWelcomeActivity.class);
        // CLEAR_TASK together with NEW_TASK starts the welcome screen in a fresh task and finishes
        // activities already in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("free_vip", true);

        String title = context.getString(R.string.vip_welcome_title);
        String text = context.getString(R.string.vip_welcome_text_days, days);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.vip_ic_crown_notification);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);
        // The fixed request code -1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras on each call.
        builder.setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 4 is fixed. Cancelling first removes any earlier welcome notification, so the new
        // one is posted afresh rather than updated in place.
        nm.cancel(4);
        nm.notify(4, notification);
    }
}
