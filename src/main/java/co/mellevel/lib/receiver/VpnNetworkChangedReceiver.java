/*
 * Shares one receiver for connectivity changes among static listeners. The first add registers it
 * on the application context, and removing the last listener unregisters it.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of every connectivity change; registered while any listener is.
 */
public class VpnNetworkChangedReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onChanged(Context context);
    }

    /**
     * Copy-on-write lets onReceive iterate while listeners are added or removed.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static VpnNetworkChangedReceiver receiver;

    public static synchronized void addListener(Context context, NetworkChangeListener listener) {
        listeners.add(listener);
        if (receiver == null) {
            receiver = new VpnNetworkChangedReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeListener(Context context, NetworkChangeListener listener) {
        listeners.remove(listener);
        // Clearing receiver lets the next add register a fresh one. Unregistering through the
        // application context matches the context it was registered with.
        if (listeners.isEmpty() && receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each listener gets the context the broadcast arrived with.
        for (NetworkChangeListener listener : listeners) {
            listener.onChanged(context);
        }
    }
}
