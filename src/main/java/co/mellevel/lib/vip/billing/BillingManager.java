/*
 * Wraps a Play Billing client so callers can buy, query and consume items without managing the
 * connection themselves. Each public operation goes through runWhenConnected, which runs the work
 * at once when the connected flag is set, or else starts a connection and runs the work only after
 * setup returns OK. Purchase results arrive in onPurchasesUpdated, either from the store after a
 * billing flow or from queryPurchases via handleQueryResult. Purchases whose signature checks out
 * against the manifest key build up in one list that is passed to the BillingCallback. The
 * constructor already connects and queries owned purchases, and disconnect drops the context, so
 * later reconnects give up.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Replaced with a fresh client by startConnection after disconnect has nulled it, but only
     * while context is still set.
     */
    private BillingClient billingClient;
    private final BillingManager.BillingCallback listener;
    /**
     * Holds the verified purchases shown to the listener. Only handleQueryResult clears it, before
     * a full re-query, so store updates after a billing flow are appended to what is already
     * there.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private Context context;
    private String publicKey;
    /**
     * Set only when setup finishes OK, and cleared on service disconnect or by disconnect();
     * runWhenConnected reads it to decide whether to run a task at once.
     */
    private boolean connected;
    /**
     * A token is never removed in this class, so this instance asks to consume each token only
     * once.
     */
    private Set<String> consumingTokens;

    /**
     * Holds -1 until the first setup result arrives, then the latest code from
     * onBillingSetupFinished, whether OK or not.
     */
    private int billingResponseCode = -1;

    /**
     * Setup results, verified purchases, cancellations, errors and consume results are all
     * reported through this one callback.
     */
    public interface BillingCallback {
        void onPurchasesUpdated(List<Purchase> purchaseList);

        void onCancelled();

        void onSetupFinished(int billingResponseCode);

        void onError(int billingResponseCode);

        void onConsumed(String purchaseToken, int responseCode);
    }

    public BillingManager(Activity activity, BillingCallback listener) {
        // The application context is kept rather than the Activity; it serves the key lookup,
        // event logging and rebuilding the client.
        context = activity.getApplicationContext();
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build();
        // If the meta-data lookup throws, the exception is swallowed and publicKey keeps its null
        // default.
        try {
            publicKey = (String) AccountHelper.getMetaData(context, "IAB_APPKEY");
        } catch (Exception e) {
            // ignore
        }
        // Connects and, on OK setup, queries owned purchases, so the listener can get
        // onSetupFinished and onPurchasesUpdated before any caller action.
        restorePurchases();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On OK, each purchase must pass the signature check to be added, and the listener
        // receives the whole accumulated list, not only the new items.
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                verifyAndAddPurchase(purchase);
            }
            listener.onPurchasesUpdated(this.purchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // A user cancel only logs an event; the listener is not called for it.
            if (context != null) {
                Map<String, String> params = new HashMap<>();
                String country = AccountHelper.getCountry(context);
                params.put("country", country);

                EventTracker.logEventWithParams(context, "vip_purchase_cancel", params);
            }
        } else {
            // Any other code is logged with its value and then split: service disconnected or
            // unavailable goes to onCancelled, every other code to onError.
            if (context != null) {
                Map<String, String> params = new HashMap<>();
                String country = AccountHelper.getCountry(context);
                params.put("country", country);
                params.put("error_code", String.valueOf(responseCode));

                EventTracker.logEventWithParams(context, "vip_purchase_fail", params);
            }
            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED || responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                listener.onCancelled();
            } else {
                listener.onError(responseCode);
            }
        }
    }

    /**
     * A plain purchase, with no old SKUs to replace.
     */
    public void purchase(Activity activity, String sku, String skuType) {
        launchBillingFlow(activity, sku, null, skuType);
    }

    /**
     * Launched only once connected. DEVELOPER_ERROR and FEATURE_NOT_SUPPORTED go to onError and
     * any other non-OK launch code to onCancelled. OK calls nothing here, because the result
     * arrives later in onPurchasesUpdated.
     */
    public void launchBillingFlow(final Activity activity, final String sku, final ArrayList<String> oldSkus, final String skuType) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(skuType)
                        .setOldSkus(oldSkus)
                        .build();
                int response = billingClient.launchBillingFlow(activity, flowParams);
                if (response == BillingClient.BillingResponse.DEVELOPER_ERROR
                        || response == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
                    listener.onError(response);
                } else if (response != BillingClient.BillingResponse.OK) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * The client is ended and dropped only if it reports ready, but the context is cleared in
     * every case, after which startConnection cannot build a new client.
     */
    public void disconnect() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            connected = false;
        }
        context = null;
    }

    /**
     * The response code and details go straight to the given listener; the purchase list is not
     * touched.
     */
    public void querySkuDetails(@BillingClient.SkuType final String type, final List<String> skus, final SkuDetailsResponseListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skus).setType(type);
                billingClient.querySkuDetailsAsync(builder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * The token is recorded before the request is sent, so a second call with the same token
     * returns early even while the first is still waiting for a connection.
     */
    public void consumePurchase(final String purchaseToken) {
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(purchaseToken)) {
            return;
        }
        consumingTokens.add(purchaseToken);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // Passes on the token from the billing response together with its response code.
                listener.onConsumed(purchaseToken, responseCode);
            }
        };
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, consumeListener);
            }
        });
    }

    /**
     * -1 means no setup result has arrived yet.
     */
    public int getBillingResponseCode() {
        return billingResponseCode;
    }

    /**
     * A purchase that fails verification is dropped without any report.
     */
    private void verifyAndAddPurchase(Purchase purchase) {
        if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            purchases.add(purchase);
        }
    }

    // Handle a result from querying of purchases and report an updated list to the listener.
    private void handleQueryResult(Purchase.PurchasesResult result) {
        // OK with a live client replaces the whole list: the list is cleared, then refilled
        // through onPurchasesUpdated, so verification and the listener call follow the same path
        // as store updates. SERVICE_DISCONNECTED becomes onCancelled. Any other code, or OK after
        // the client was dropped, goes to onError.
        if (billingClient != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
            purchases.clear();
            onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
        } else if (result.getResponseCode() == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            listener.onCancelled();
        } else {
            listener.onError(result.getResponseCode());
        }
    }

    /**
     * Asks the current client directly, without going through runWhenConnected.
     */
    public boolean isSubscriptionSupported() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    // In-app purchases are queried first. Subscription purchases are appended to
                    // the in-app result's list only when their query is OK and non-empty, so both
                    // kinds reach handleQueryResult together under the in-app response code.
                    Purchase.PurchasesResult inAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (isSubscriptionSupported()) {
                        Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (subscriptionResult != null && subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                            if (subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()
                                    && inAppResult.getPurchasesList() != null) {
                                inAppResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                            }
                        }
                    } else if (inAppResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    }
                    handleQueryResult(inAppResult);
                }
            }
        });
    }

    /**
     * Called from the constructor, so every new manager connects and reports owned purchases
     * through onPurchasesUpdated without being asked.
     */
    void restorePurchases() {
        startConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * A dropped client is rebuilt from the saved context; with no context, the task is abandoned
     * without notice.
     */
    private void startConnection(final Runnable task) {
        if (billingClient == null) {
            if (context == null) return;
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // The listener hears every setup result first. The task runs only on OK and only
                // if the client still exists; otherwise it is dropped and not retried.
                listener.onSetupFinished(billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (task != null && billingClient != null) {
                        task.run();
                    }
                }
                // Stored after the task has run, so while the task executes,
                // getBillingResponseCode still returns the previous value.
                BillingManager.this.billingResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next runWhenConnected call starts a new
                // connection.
                connected = false;
            }
        });
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * When not connected, the runnable is handed to startConnection, so it runs later or never,
     * depending on the setup result.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    /**
     * Checks the purchase JSON and signature against the manifest key. An IOException from the
     * verifier counts as invalid, and a key still holding placeholder text throws instead.
     */
    private boolean verifySignature(String signedData, String signature) {
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: " + "mBase64EncodedPublicKey");
        }
        boolean result = false;
        try {
            result = SignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e1) {
            // ignore
        }
        return result;
    }

}
