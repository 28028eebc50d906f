/*
 * Keeps three string sets in the private "billing.prefs" preferences (finished order ids, pending
 * SKUs and orders waiting to be consumed), each with add, remove and lookup helpers. Every write
 * first copies the stored set into a new HashSet, because the set returned by SharedPreferences
 * must not be modified in place. A write happens only when add or remove reports a change. Writes
 * use apply, which updates the in-memory preferences at once and saves to disk in the background,
 * so later reads see the new value.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class BillingStore {

    public static void addFinishedOrder(Context context, String orderId) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        // A missing key yields an empty default, so the first call creates the set.
        Set<String> set = pref.getStringSet("finished_order", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        // add returns false for an id already stored, which skips the write, so repeated ids cause
        // no disk work.
        boolean changed = newSet.add(orderId);
        if (changed) {
            pref.edit().putStringSet("finished_order", newSet).apply();
        }
    }

    public static void removeFinishedOrder(Context context, String orderId) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("finished_order", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        // Removing an id that is not stored changes nothing and writes nothing.
        boolean changed = newSet.remove(orderId);
        if (changed) {
            pref.edit().putStringSet("finished_order", newSet).apply();
        }
    }

    public static boolean isOrderFinished(Context context, String orderId) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("finished_order", new HashSet<String>());
        // A read-only check, so the stored set is used without copying.
        return set.contains(orderId);
    }

    /**
     * Same copy-then-write pattern as finished orders, under the "pending_sku" key.
     */
    public static void addPendingSku(Context context, String sku) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("pending_sku", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        boolean changed = newSet.add(sku);
        if (changed) {
            pref.edit().putStringSet("pending_sku", newSet).apply();
        }
    }

    public static void removePendingSku(Context context, String sku) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("pending_sku", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        boolean changed = newSet.remove(sku);
        if (changed) {
            pref.edit().putStringSet("pending_sku", newSet).apply();
        }
    }

    public static boolean isSkuPending(Context context, String sku) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("pending_sku", new HashSet<String>());
        return set.contains(sku);
    }

    /**
     * True when at least one SKU is stored; a missing key counts as empty.
     */
    public static boolean hasPendingSku(Context context) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("pending_sku", new HashSet<String>());
        return !set.isEmpty();
    }

    public static boolean hasPendingConsumed(Context context) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        // Reads the "order_pending_consumed" set, which is kept apart from finished orders, so one
        // id can appear in both.
        Set<String> set = pref.getStringSet("order_pending_consumed", new HashSet<String>());
        return !set.isEmpty();
    }

    public static void addPendingConsumed(Context context, String orderId) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("order_pending_consumed", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        boolean changed = newSet.add(orderId);
        if (changed) {
            pref.edit().putStringSet("order_pending_consumed", newSet).apply();
        }
    }

    public static void removePendingConsumed(Context context, String orderId) {
        SharedPreferences pref = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("order_pending_consumed", new HashSet<String>());

        Set<String> newSet = new HashSet<>(set);
        boolean changed = newSet.remove(orderId);
        if (changed) {
            pref.edit().putStringSet("order_pending_consumed", newSet).apply();
        }
    }
}
