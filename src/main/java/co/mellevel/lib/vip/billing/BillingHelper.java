/*
 * Wraps one BillingManager for one activity and relays the manager's callbacks to a Listener.
 * startConnection builds the manager on first use, or asks an existing one to restore purchases.
 * onSetupFinished then moves the state to connected or back to disconnected. release tears the
 * manager down, so a later startConnection builds a new one. Purchases, consumes and detail
 * queries go straight to whichever manager is current.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Runs BillingManager for BillingAgent: connects when asked (state 0 disconnected, 1
 * connecting, 2 connected, 3 released), buys a product (a day pass as an in-app product, the
 * rest as subscriptions), consumes, and hands the results to its Listener.
 */
public class BillingHelper implements BillingManager.BillingCallback {

    public interface Listener {
        void onBillingSetup(int errorCode);

        void onConsumed(String purchaseToken, int billingResult);

        void onPurchasesUpdated(List<Purchase> purchaseList);

        void onGooglePlayUnavailable();

        void onPlayConsoleError(int errorCode);
    }

    private final AppCompatActivity activity;
    private final Listener listener;
    private BillingManager manager;
    /**
     * A new helper starts at 0, so before startConnection it reads as disconnected.
     */
    private int state;

    public BillingHelper(AppCompatActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public boolean isReady() {
        return state == 2;
    }

    /** Connects; once set up, the owned purchases are reported. */
    public void startConnection() {
        // Set before the manager call, so the next onSetupFinished overwrites it with 2 or 0.
        state = 1;
        if (manager == null) {
            manager = new BillingManager(activity, this);
        } else {
            // An existing manager is not rebuilt; it is only asked to restore purchases.
            manager.restorePurchases();
        }
    }

    public void retry() {
        startConnection();
    }

    public void release() {
        if (manager != null) {
            manager.disconnect();
            // Cleared so that a startConnection after release builds a fresh manager.
            manager = null;
        }
        state = 3;
    }

    public void querySkuDetails(String type, List<String> skus, SkuDetailsResponseListener skuListener) {
        // With no manager, before startConnection or after release, the query is dropped and
        // skuListener is never called.
        if (manager != null) {
            manager.querySkuDetails(type, skus, skuListener);
        }
    }

    /** type is the product to buy. */
    public void launchPurchase(Activity activity, String type, String source) {
        // Only type reaches the manager, and it is used as the sku; source is not used.
        launch(activity, type);
    }

    public void launchPurchase(Activity activity, String type, List<String> skuList, String source) {
        // Only the first sku of the list is bought, and an empty list throws from get(0).
        launch(activity, skuList.get(0));
    }

    private void launch(Activity activity, String sku) {
        // Only these two skus go as in-app products; every other sku, unknown ones included, is
        // bought as a subscription.
        boolean dayPass = "vpn_day_30".equals(sku) || "vpn_day_180".equals(sku);
        manager.purchase(activity, sku, dayPass ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
    }

    public void consume(String purchaseToken) {
        manager.consumePurchase(purchaseToken);
    }

    @Override
    public void onSetupFinished(int billingResponseCode) {
        // Any code other than OK drops the state to 0, so isReady is true only after a successful
        // setup.
        state = billingResponseCode == BillingClient.BillingResponse.OK ? 2 : 0;
        // SERVICE_UNAVAILABLE triggers the extra unavailable call first, and onBillingSetup still
        // follows with the same code.
        if (billingResponseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
            listener.onGooglePlayUnavailable();
        }
        listener.onBillingSetup(billingResponseCode);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
        listener.onPurchasesUpdated(purchaseList);
    }

    /** A flow the user left: nothing was bought and nothing is to be told. */
    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(int billingResponseCode) {
        // Every error code from the manager is passed on through onPlayConsoleError.
        listener.onPlayConsoleError(billingResponseCode);
    }

    @Override
    public void onConsumed(String purchaseToken, int responseCode) {
        listener.onConsumed(purchaseToken, responseCode);
    }
}
