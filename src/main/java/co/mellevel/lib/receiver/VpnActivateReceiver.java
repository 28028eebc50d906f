/*
 * Keeps a static list of listeners; the first addListener registers one receiver on the
 * application context for the step action. Each broadcast's step then goes to every listener.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.util.ActionNames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the activation and server-list step broadcasts (extra "step") to its listeners.
 */
public class VpnActivateReceiver extends BroadcastReceiver {

    public interface ActivateListener {
        void onStep(int step);
    }

    /**
     * Copy-on-write lets onReceive iterate while listeners are added.
     */
    private static final List<ActivateListener> listeners = new CopyOnWriteArrayList<>();
    private static VpnActivateReceiver receiver;

    public static synchronized void addListener(Context context, ActivateListener listener) {
        listeners.add(listener);
        if (receiver == null) {
            receiver = new VpnActivateReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ActionNames.getStepAction()));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra passes 0.
        int step = intent.getIntExtra("step", 0);
        for (ActivateListener listener : listeners) {
            listener.onStep(step);
        }
    }
}
