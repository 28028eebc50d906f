/*
 * Checks the finished-order, pending-sku and pending-consumed marks BillingStore keeps: each can
 * be added and removed one entry at a time, and removing one entry leaves the others. Robolectric
 * gives each test a fresh application, so each starts from an empty store.
 */
package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void orderIsFinishedUntilRemoved() {
        assertFalse(BillingStore.isOrderFinished(context, "GPA.1"));
        BillingStore.addFinishedOrder(context, "GPA.1");
        // A second order is added so the removal below is shown to affect only GPA.1.
        BillingStore.addFinishedOrder(context, "GPA.2");
        assertTrue(BillingStore.isOrderFinished(context, "GPA.1"));

        BillingStore.removeFinishedOrder(context, "GPA.1");
        assertFalse(BillingStore.isOrderFinished(context, "GPA.1"));
        assertTrue(BillingStore.isOrderFinished(context, "GPA.2"));
    }

    @Test
    public void pendingSkusAndConsumedOrdersComeAndGo() {
        assertFalse(BillingStore.hasPendingSku(context));
        assertFalse(BillingStore.hasPendingConsumed(context));

        // Skus and consumed orders are tracked apart; isSkuPending matches the exact sku, so
        // vip_year is not pending.
        BillingStore.addPendingSku(context, "vip_month");
        BillingStore.addPendingConsumed(context, "GPA.3");
        assertTrue(BillingStore.hasPendingSku(context));
        assertTrue(BillingStore.isSkuPending(context, "vip_month"));
        assertFalse(BillingStore.isSkuPending(context, "vip_year"));
        assertTrue(BillingStore.hasPendingConsumed(context));

        BillingStore.removePendingSku(context, "vip_month");
        BillingStore.removePendingConsumed(context, "GPA.3");
        // With the only entries removed, every check returns false again.
        assertFalse(BillingStore.hasPendingSku(context));
        assertFalse(BillingStore.isSkuPending(context, "vip_month"));
        assertFalse(BillingStore.hasPendingConsumed(context));
    }
}
