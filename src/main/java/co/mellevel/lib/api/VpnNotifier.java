/*
 * Builds and posts the single VPN status notification under id 1000. When the posting context is
 * OpenVpnService, it also makes the service foreground with that same notification. Nothing is
 * shown until setEnabled(true) has been called and ConfigManager's notification setting is on.
 * Static helpers and getStateText turn a state code into a localized label, and a byte count or
 * speed into readable text.
 */
package co.mellevel.lib.api;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.vpnsdk.R;

import java.util.Locale;

public class VpnNotifier {
    private static Class serviceClass;
    /**
     * False by default, so showNotification does nothing until setEnabled(true).
     */
    private boolean enabled;
    /**
     * When true, state 0 leaves the last notification in place instead of cancelling it.
     */
    private boolean keepAlive = true;

    public void showNotification(Context context, String msg, String ticker, int state) {
        if (!enabled || !ConfigManager.getInstance().isNotificationEnabled(true)) {
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // State 0 never posts a notification; at most it cancels the existing one.
        if (state == 0) {
            if (!keepAlive)
                nm.cancel(1000);
        } else {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

            applyStateContent(context, nb, state);
            nb.setContentText(msg);
            // Repeated updates to the same id do not sound or vibrate again once the notification
            // is showing.
            nb.setOnlyAlertOnce(true);
            nb.setOngoing(true);
            nb.setColor(ContextCompat.getColor(context, R.color.notification_bg_color));
            nb.setContentIntent(buildContentIntent(context));
            nb.setWhen(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                markServiceNotification(nb);
            }
            if (!TextUtils.isEmpty(ticker)) {
                nb.setTicker(ticker);
            }

            Notification notification = nb.build();
            // Reusing id 1000 replaces the previous status notification rather than stacking a new
            // one, and startForeground uses the same id so the service shows a single
            // notification.
            nm.notify(1000, notification);
            if (context instanceof OpenVpnService)
                ((OpenVpnService) context).startForeground(1000, notification);
        }

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private PendingIntent buildContentIntent(Context context) {
        PendingIntent pend;
        // If building the intent throws, the result is null and the notification is posted with no
        // tap action.
        try {
            Intent intent = new Intent(context, serviceClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pend = PendingIntent.getActivity(context, 0, intent, 0);

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } catch (Exception e) {
            pend = null;
        }
        return pend;
    }

    /**
     * Set this before the first notification so that a tap opens this class as an activity.
     */
    public static void setServiceClass(Class clz) {
        serviceClass = clz;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void markServiceNotification(NotificationCompat.Builder builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setLocalOnly(true);
    }

    private void applyStateContent(Context context, NotificationCompat.Builder nb, int state) {
        int icon;
        switch (state) {
            case 8:
                nb.setContentTitle(context.getString(R.string.state_connected));
                // Icons are looked up by drawable name in the host app's package. getIdentifier
                // returns 0 when the drawable is absent, and then no icon is set here.
                icon = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable", context.getPackageName());
                break;
            case 0:
                nb.setContentTitle(context.getString(R.string.state_disconnected));
                icon = context.getResources().getIdentifier("icon_vpn_status_disconnected", "drawable", context.getPackageName());
                break;
            // Every state other than 8 and 0 is titled as connecting.
            default:
                nb.setContentTitle(context.getString(R.string.state_connecting));
                icon = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", context.getPackageName());
                break;
        }

        if (icon > 0) {
            // Before Lollipop the status icon is the small icon. From Lollipop on it becomes the
            // large icon, and a separate icon_vpn_status_small drawable supplies the small one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nb.setSmallIcon(icon);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                if (bitmap != null) {
                    nb.setLargeIcon(bitmap);
                }

                icon = context.getResources().getIdentifier("icon_vpn_status_small", "drawable", context.getPackageName());
                if (icon > 0) {
                    nb.setSmallIcon(icon);
                }

            }
        }
    }

    public static String formatTraffic(long raw, boolean isSpeed) {
        if (isSpeed) {
            // Speeds are taken as bytes and shown in bits, stepping by 1000; sizes step by 1024.
            raw = raw * 8; // convert_bytes to bits
        }

        int k = isSpeed ? 1000 : 1024;

        // Below one step the raw integer is printed, for example "500 B".
        if (raw < k) return raw + (isSpeed ? " bit" : " B");

        // unit is the power of k. For example, 1500 bytes gives unit 1, prefix K and "1.5 KB"
        // (1500/1024), and a speed of 200 bytes gives 1600 bits, unit 1 and "1.6 kbit".
        int unit = (int) (Math.log(raw) / Math.log(k));
        String prefix = "" + (isSpeed ? "kMGTPE" : "KMGTPE").charAt(unit - 1);
        if (isSpeed) {
            return String.format(Locale.getDefault(), "%.1f %sbit", raw / Math.pow(k, unit), prefix);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", raw / Math.pow(k, unit), prefix);
        }
    }

    /**
     * Codes not listed, including 1 to 4 and 9, show as starting, whereas the notification title
     * treats them as connecting.
     */
    public String getStateText(Context context, int state) {
        switch (state) {
            case 10:
                return context.getString(R.string.state_wait);
            case 5:
                return context.getString(R.string.state_connecting);
            case 8:
                return context.getString(R.string.state_connected);
            case 0:
                return context.getString(R.string.state_disconnected);
            case 6:
                return context.getString(R.string.state_auth);
            case 7:
                return context.getString(R.string.state_get_config);
            default:
                return context.getString(R.string.state_starting);
        }
    }
}
