// Stand-in for Google Play Billing's client (no registry serves it, and the billing service is
// not rebuilt). It answers unpaid: no purchases, and a launched purchase flow ends as
// USER_CANCELED. Only a test's own call to recordPurchase() makes a purchase owned, and
// setSetupResponse() can make setup fail. Answers come on the main thread, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static int setupResponse = BillingResponse.OK;

    /** A test's own purchase: from now on it is owned until consumed. */
    public static synchronized void recordPurchase(String originalJson, String signature) {
        owned.add(new Purchase(originalJson, signature));
    }

    /** What the next setups answer; OK unless a test says otherwise. */
    public static synchronized void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** Forgets every purchase and setup answer a test made. */
    public static synchronized void reset() {
        owned.clear();
        setupResponse = BillingResponse.OK;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Builds without a listener here; Play Billing throws IllegalArgumentException when
            // none was set.
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int response;
        synchronized (BillingClient.class) {
            response = setupResponse;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = response == BillingResponse.OK;
                stateListener.onBillingSetupFinished(response);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        // Any feature counts as supported once ready, unlike Play Billing, which checks the
        // feature.
        return ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    /** Nobody pays here: the flow ends as cancelled by the user. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (skuType.equals(purchase.getType())) result.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, result);
    }

    /** Nothing is for sale: no details for any SKU. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        // Answers even when not ready; Play Billing answers SERVICE_DISCONNECTED then.
        main.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.OK, Collections.<SkuDetails>emptyList());
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        // Consumes even when not ready; Play Billing answers SERVICE_DISCONNECTED then.
        int response = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase);
                    response = BillingResponse.OK;
                    break;
                }
            }
        }
        final int result = response;
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, purchaseToken);
            }
        });
    }
}
