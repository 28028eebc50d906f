/*
 * Runs Play billing for a stack of activities: one shared agent wraps a BillingHelper connection,
 * launches purchases and verifies each new purchase with the server on a background thread.
 * Activities join through getInstance and are observed, so ON_RESUME restarts the connection and
 * ON_DESTROY pops the stack; when the stack empties, billing is released and the singleton
 * cleared. Helper callbacks arrive in BillingListener, which records availability, replays a
 * purchase deferred while billing was not ready, and starts a PurchaseVerifier for each unverified
 * token. Dialogs use the topmost activity and appear only while a purchase is in progress.
 * One-time products are consumed after verification; subscriptions are not.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;
import co.mellevel.lib.vip.config.VipManager;
import co.mellevel.lib.vip.common.VipAnalytics;
import co.mellevel.lib.vip.common.VipFactory;
import co.mellevel.lib.vip.utils.DeviceInfo;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Agent for handling Google Play billing purpose.
 */

public class BillingAgent implements LifecycleObserver {
    /**
     * Shared instance, created by the first getInstance and reset to null when the last tracked
     * activity is destroyed.
     */
    private static BillingAgent instance;

    /**
     * Registered activities, most recent last. The last one hosts dialogs and launches purchases,
     * and emptying the list releases billing.
     */
    private LinkedList<AppCompatActivity> activityStack;
    /**
     * Wrapper around the billing connection; it reports back through the BillingListener built in
     * the constructor.
     */
    private BillingHelper billingClient;
    /**
     * Progress dialog shown while billing connects or a purchase is verified. It is built once,
     * reused, and dropped on dismiss so it can be rebuilt for a newer top activity.
     */
    private Dialog transformDialog;
    private Dialog errorDialog;
    private AlertDialog googlePlayErrorDialog;

    /**
     * Set by startPurchase and cleared in onDestroy. The dialog helpers and openVipWelcome do
     * nothing while it is false, so verifying an old purchase in the background shows no UI unless
     * the user has started a purchase.
     */
    private boolean purchaseInProgress = false;
    private String pendingType;  // Pending purchase type string to start, used when billing service is unavailable at the time.
    private String pendingSource;  // Pending purchase source string to start, used when billing service is unavailable at the time.
    /**
     * SKU parked together with pendingType and pendingSource. It may be null when the purchase was
     * requested by type alone.
     */
    private String pendingSku;
    /**
     * Observers that receive the purchase list on every update and once when they register.
     */
    private List<PurchaseListener> listeners;
    /**
     * Last list reported by billing. It is null until the first update and is handed unchanged to
     * new listeners.
     */
    private List<Purchase> purchases;

    /**
     * Returns the shared agent, creating it with this activity on the first call. An activity not
     * yet tracked is appended and observed. The contains check stops an activity from being added
     * or observed twice, which also covers the constructor's own registration of the first
     * activity.
     */
    public static BillingAgent getInstance(AppCompatActivity context) {
        if (instance == null) {
            instance = new BillingAgent(context);
        }

        if (!instance.activityStack.contains(context)) {
            instance.activityStack.addLast(context);
            context.getLifecycle().addObserver(instance);
        }
        return instance;
    }

    /**
     * Registers the first activity and creates the billing helper with a listener bound to this
     * agent. The connection is also started in onResume, when the helper reports state 0, and
     * through connectBilling.
     */
    private BillingAgent(AppCompatActivity context) {
        activityStack = new LinkedList<>();
        listeners = new ArrayList<>();
        BillingListener billingListener = new BillingListener();

        if (!activityStack.contains(context)) {
            activityStack.addLast(context);
            context.getLifecycle().addObserver(this);
        }

        billingClient = new BillingHelper(context, billingListener);
    }

    /**
     * Ignores null and duplicate listeners. A new listener receives the current purchases at once,
     * which may be null if billing has not reported yet.
     */
    public void addListener(PurchaseListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);

            // Notify the state immediately
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void removeListener(PurchaseListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs for every observed activity on resume. It restarts the connection when the helper's
     * state is 0, then lets BillingUtils act on the topmost activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingClient != null && billingClient.getState() == 0) {
            billingClient.startConnection();
        }

        if (!activityStack.isEmpty()) {
            BillingUtils.handleResume(activityStack.getLast());
        }
    }

    /**
     * Pops the last activity on the stack and stops observing it. Clearing purchaseInProgress
     * keeps later verifier callbacks from showing dialogs. Once the stack is empty, billing is
     * released and the singleton dropped, so the next getInstance builds a fresh agent and helper.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        purchaseInProgress = false;

        AppCompatActivity context = activityStack.pollLast();
        if (context != null) {
            context.getLifecycle().removeObserver(this);
        }

        if (activityStack.isEmpty()) {
            if (billingClient != null)
                billingClient.release();

            instance = null;
        }
    }

    /**
     * Starts the billing connection on demand.
     */
    public void connectBilling() {
        if (billingClient != null)
            billingClient.startConnection();
    }

    /**
     * Passes a SKU details query straight to the helper; the result goes to the given listener.
     */
    public void querySkuDetails(String type, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingClient != null) {
            billingClient.querySkuDetails(type, skuList, listener);
        }
    }

    /**
     * Opens the VIP welcome screen after a verification succeeds, but only when a purchase is in
     * progress and the top activity is not finishing. The work is posted to the UI thread because
     * PurchaseVerifier calls this from its own thread, and all three billing dialogs are closed
     * first.
     */
    @SuppressLint("InflateParams")
    private void openVipWelcome() {
        if (activityStack.isEmpty())
            return;

        final Activity context = activityStack.getLast();
        if (!purchaseInProgress || context.isFinishing())
            return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissTransformDialog();
                dismissErrorDialog();
                dismissGooglePlayDialog();

                Intent intent = new Intent(context, VipWelcomeActivity.class);
                intent.putExtra("free_vip", false);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Shows the progress dialog on the topmost activity, inflating it from layout_dlg_transform on
     * first use. It returns early if the dialog is already showing, no activity is tracked, the
     * activity is finishing, or no purchase is in progress. The other billing dialogs are closed
     * first so only one is visible at a time.
     */
    private void showTransformDialog() {
        if ((transformDialog != null && transformDialog.isShowing()) || activityStack.isEmpty())
            return;

        Activity context = activityStack.getLast();
        if (context.isFinishing())
            return;

        if (!purchaseInProgress)
            return;

        if (transformDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(true);

            View view = LayoutInflater.from(context).inflate(R.layout.layout_dlg_transform, null);
            TextView messageView = view.findViewById(R.id.vip_transform_message);
            TextView titleView = view.findViewById(R.id.vip_transform_title);
            messageView.setText(context.getString(R.string.transform_vip_msg));
            titleView.setText(context.getString(R.string.transform_vip_title));

            alertDialog.setView(view);
            transformDialog = alertDialog.create();
            // Back press can still cancel the dialog, but a stray tap outside it does not hide the
            // progress.
            transformDialog.setCanceledOnTouchOutside(false);
        }

        // Exceptions from show, such as a window that is no longer attached, are caught and
        // ignored.
        try {
            dismissGooglePlayDialog();
            dismissErrorDialog();

            transformDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Posts the dismissal to the topmost activity's UI thread so that PurchaseVerifier's thread
     * can call it. Dropping the reference afterwards means the next showTransformDialog builds a
     * new dialog for whichever activity is then on top.
     */
    private void dismissTransformDialog() {
        if (activityStack.isEmpty())
            return;

        Activity context = activityStack.getLast();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transformDialog != null && transformDialog.isShowing()) {
                    try {
                        transformDialog.dismiss();
                    } catch (Exception e) {
                    }

                    transformDialog = null;
                }
            }
        });
    }

    /**
     * Start to purchase
     */
    public void purchase(String type, String source) {
        // Passes no SKU, so startPurchase hands only the type to the helper; the click is logged
        // with that type.
        startPurchase(type, null, source);
        VipAnalytics.logEventWithExtra("vip_purchase_click", "type", type);
    }

    /**
     * Marks a purchase as in progress on the topmost activity and does nothing if no activity is
     * tracked. If billing is not ready, the request is parked in the pending fields and the
     * progress dialog is shown, and onBillingSetup replays it when setup reports 0. Otherwise an
     * empty SKU launches by type alone and a non-empty one launches as a one-element SKU list.
     */
    public void startPurchase(String type, String sku, String source) {
        if (activityStack.isEmpty())
            return;

        Activity context = activityStack.getLast();

        purchaseInProgress = true;
        if (billingClient == null || !billingClient.isReady()) {
            pendingType = type;
            pendingSource = source;
            pendingSku = sku;

            showTransformDialog();
            return;
        }

        if (TextUtils.isEmpty(sku)) {
            billingClient.launchPurchase(context, type, source);
        } else {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);
            billingClient.launchPurchase(context, type, skuList, source);
        }

        // The parked type and source are cleared once a launch has been handed to the helper, so a
        // later setup callback does not launch the purchase a second time.
        pendingType = null;
        pendingSource = null;
    }

    /**
     * Consumes the token on the topmost activity's UI thread, and skips it if billing is not ready
     * at that moment. The result comes back through BillingListener.onConsumed.
     */
    private void consumePurchase(Purchase purchase) {
        if (activityStack.isEmpty())
            return;

        Activity context = activityStack.getLast();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady())
                    billingClient.consume(purchase.getPurchaseToken());
            }
        });
    }

    /**
     * Treats every SKU except the two day-based products as a subscription, including a null SKU.
     * Only those two products are consumed after verification, which lets them be bought again.
     */
    private static boolean isSubscription(String sku) {
        return ! (TextUtils.equals(sku, "vpn_day_30") || TextUtils.equals(sku, "vpn_day_180"));
    }

    /**
     * Shown when server verification throws. Retry runs a new PurchaseVerifier for the same
     * purchase under the progress dialog. The other button opens the feedback screen, prefilled
     * from remote config. The checks run first on the calling thread, then the dialog is built on
     * the UI thread because the caller is the verifier thread.
     */
    private void showPurchaseErrorDialog(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        final Activity context = activityStack.getLast();
        if (context.isFinishing())
            return;

        if (!purchaseInProgress)
            return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissTransformDialog();
                dismissErrorDialog();
                dismissGooglePlayDialog();

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showTransformDialog();
                            // The new verifier rewrites the token's start time in billing.prefs,
                            // so onPurchasesUpdated holds off a duplicate verification of this
                            // token for at least a minute.
                            PurchaseVerifier retryVerifier = new PurchaseVerifier(context, BillingAgent.this, purchase);
                            retryVerifier.start();
                        } else {
                            // Fallback text, used when remote config has no
                            // premium_plan_feedback_config object.
                            String defaultFeedback = "Can't become VIP after payment.";

                            JSONObject object = RemoteConfigManager.getRemoteConfig("premium_plan_feedback_config");
                            if (object != null) {
                                defaultFeedback = object.optString("premium_plan_default_feedback");
                            }

                            Intent intent = new Intent(context, ACFeedbackActivity.class);
                            if (ServerCache.user != null) {
                                intent.putExtra("user_id", ServerCache.user.uid);
                                intent.putExtra("token", ServerCache.user.token);
                            }

                            // If the config object lacks the key, optString returns an empty
                            // string and the prefill extras are left out.
                            if (!TextUtils.isEmpty(defaultFeedback)) {
                                intent.putExtra("default_expand_item", defaultFeedback);
                                intent.putExtra("fb_source", 9);
                            }

                            context.startActivity(intent);
                        }
                    }
                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.transform_error_title);
                dialogBuilder.setMessage(R.string.error_charge_failed);
                dialogBuilder.setPositiveButton(R.string.transform_retry, listener);
                dialogBuilder.setNegativeButton(R.string.transform_feedback, listener);
                // The dialog is kept so dismissErrorDialog can close it when another billing
                // dialog takes over.
                errorDialog = dialogBuilder.show();
            }
        });
    }

    /**
     * Closes the error dialog if it is showing and drops the reference in every case. Unlike
     * dismissTransformDialog, it runs on the calling thread.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            try {
                errorDialog.dismiss();
            } catch (Exception e) {
            }
        }

        errorDialog = null;
    }

    /**
     * Closes the Play-unavailable dialog if it is showing, and only then drops the reference. A
     * dialog that was built but is not visible is kept for showGooglePlayUnavailableDialog to
     * reuse.
     */
    private void dismissGooglePlayDialog() {
        if (googlePlayErrorDialog != null && googlePlayErrorDialog.isShowing()) {
            try {
                googlePlayErrorDialog.dismiss();
            } catch (Exception e) {
            }

            googlePlayErrorDialog = null;
        }
    }

    /**
     * Tells the user the Play service is unavailable, on the top activity and only while a
     * purchase is in progress. Retry shows the progress dialog and asks the helper to retry, and
     * the outcome returns through onBillingSetup. Cancel only closes the dialog.
     */
    private void showGooglePlayUnavailableDialog() {
        if ((googlePlayErrorDialog != null && googlePlayErrorDialog.isShowing()) || activityStack.isEmpty())
            return;

        Activity context = activityStack.getLast();
        if (!purchaseInProgress || context.isFinishing()) {
            return;
        }

        if (googlePlayErrorDialog == null) {
            googlePlayErrorDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (billingClient != null) {
                                showTransformDialog();
                                billingClient.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            googlePlayErrorDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissErrorDialog();
            dismissTransformDialog();

            googlePlayErrorDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Background thread that reports one purchase to the server's BUY endpoint and applies the
     * result. It holds the agent weakly, so a running request does not keep a discarded agent
     * alive, and it uses the application context for preferences, broadcasts and stores.
     */
    private static class PurchaseVerifier extends Thread {
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;
        private Context appContext;

        /**
         * Saves the start time under the purchase token in billing.prefs. onPurchasesUpdated reads
         * this value to skip tokens whose verification began recently.
         */
        PurchaseVerifier(Context context, BillingAgent agent, Purchase purchase) {
            this.appContext = context.getApplicationContext();
            this.agentRef = new WeakReference<>(agent);
            this.purchase = purchase;

            SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
            sp.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        /**
         * The action name comes from DeviceInfo for this app's context.
         */
        private void sendOrderBroadcast() {
            // Send broadcast to notify the vip order state
            Intent intent = new Intent(DeviceInfo.getAction(appContext, "vip_order_verified"));
            appContext.sendBroadcast(intent);
        }

        /**
         * Builds the request, posts it, then updates the stores, the cached user and the UI. Any
         * exception lands in the catch, which offers a retry through the error dialog and logs a
         * failure event. Examples are a network error, a body that is not JSON, or a missing code
         * or data.
         */
        @Override
        public void run() {
            super.run();

            AccountHelper.initialize();
            try {
                JSONObject jsonObject = new JSONObject();
                // User fields are sent only when a user is cached; otherwise the request carries
                // only purchase and device details.
                if (ServerCache.user != null) {
                    jsonObject.put("uid", ServerCache.user.uid);
                    jsonObject.put("token", ServerCache.user.token);
                    jsonObject.put("user_id", ServerCache.user.userId);
                }

                // Maps each known SKU to the service_type the server expects; any SKU not listed
                // gets 2.
                switch (purchase.getSku()) {
                    case "vpn_sub_month":
                    case "vpn_sub_month1":
                        jsonObject.put("service_type", 1);
                        break;
                    case "vpn_sub_1month_trial":
                        jsonObject.put("service_type", 100007);
                        break;
                    case "vpn_sub_year":
                        jsonObject.put("service_type", 365);
                        break;
                    case "vpn_sub_year1":
                        jsonObject.put("service_type", 3);
                        break;
                    case "vpn_day_30":
                        jsonObject.put("service_type", 30);
                        break;
                    case "vpn_day_180":
                        jsonObject.put("service_type", 180);
                        break;
                    default:
                        jsonObject.put("service_type", 2);
                        break;
                }

                jsonObject.put("orderId", purchase.getOrderId());
                jsonObject.put("packageName", purchase.getPackageName());
                jsonObject.put("productId", purchase.getSku());
                jsonObject.put("purchaseTime", purchase.getPurchaseTime());
                jsonObject.put("purchaseToken", purchase.getPurchaseToken());
                jsonObject.put("data_signature", purchase.getSignature());

                // Details about the app, Play services, the OS and the device, sent along with the
                // order.
                jsonObject.put("app_version", AccountHelper.getVersionName(appContext));
                jsonObject.put("gms_version", DeviceInfo.getPackageVersion(appContext, "com.google.android.gms"));
                jsonObject.put("sys_version", DeviceInfo.getSysVersion());
                jsonObject.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
                jsonObject.put("country", AccountHelper.getCountry(appContext));

                // vpn_country is added only when the VPN service is connected and reports a
                // server.
                VpnManager vm = VpnManager.getInstance();
                boolean isConnected = vm.isServiceConnected();
                jsonObject.put("vpn_connected", String.valueOf(isConnected));
                if (isConnected) {
                    Server server = vm.getServer();
                    if (server != null) {
                        jsonObject.put("vpn_country", server.country);
                    }
                }

                // The BUY path depends on which VipManager implementation the factory returns.
                VipManager vipManager = VipFactory.createVipManager();
                String Url = vipManager.getUrl(VipManager.PathType.BUY);
                // post returns the response body as a string. If the body is not valid JSON, the
                // next line throws into the catch.
                String json = JsonHttpClient.getInstance().post(Url, jsonObject);
                JSONObject result = new JSONObject(json);

                // Once a response has parsed, the token is recorded as finished and removed from
                // pending whatever the code is. This stops onPurchasesUpdated from verifying it
                // again.
                BillingStore.addFinishedOrder(appContext, purchase.getPurchaseToken());

                // Remove verifying token and verifying state
                BillingStore.removePendingSku(appContext, purchase.getPurchaseToken());

                // Only code 0 takes the success branch; any other code is logged with the code as
                // the message.
                int code = result.getInt("code");
                BillingAgent agent = agentRef.get();
                if (code == 0) {
                    // The success event and the welcome screen fire only when the cached user was
                    // not already VIP, so re-verifying for an existing VIP skips them.
                    if (!ServerCache.isVip()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("country", AccountHelper.getCountry(appContext));
                        params.put("type", purchase.getSku());
                        EventTracker.logEventWithParams(appContext, "vip_purchase_change_ok", params);

                        if (agent != null) {
                            agent.openVipWelcome();
                        }
                    }

                    // A missing data object throws into the catch. Otherwise the parsed VipInfo is
                    // attached to the cached user, which is then saved, and the broadcast is sent.
                    JSONObject dataJson = result.getJSONObject("data");
                    VipInfo vipInfo = new Gson().fromJson(dataJson.toString(), VipInfo.class);
                    if (ServerCache.user != null) {
                        ServerCache.user.setVipInfo(vipInfo);
                    }

                    AccountHelper.saveUser(appContext, ServerCache.user);
                    sendOrderBroadcast();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", AccountHelper.getCountry(appContext));
                    params.put("type", purchase.getSku());
                    params.put("message", String.valueOf(code));
                    EventTracker.logEventWithParams(appContext, "vip_purchase_change_fail", params);
                }

                // Consume non-subscription purchases
                if (!isSubscription(purchase.getSku())) {
                    // The token is marked as pending consumption before the consume request.
                    // onConsumed clears this mark and the finished order when consumption returns
                    // 0. This runs for both success and failure codes.
                    BillingStore.addPendingConsumed(appContext, purchase.getPurchaseToken());
                    if (agent != null) {
                        agent.consumePurchase(purchase);
                    }
                }

                // Dismiss transform dialog
                if (agent != null) {
                    agent.dismissTransformDialog();
                }
            } catch (Exception e) {
                // The retry dialog appears only if the agent still exists and a purchase is in
                // progress.
                if (agentRef.get() != null) {
                    agentRef.get().showPurchaseErrorDialog(purchase);
                }

                Map<String, String> params = new HashMap<>();
                params.put("country", AccountHelper.getCountry(appContext));
                params.put("type", purchase.getSku());
                EventTracker.logEventWithParams(appContext, "vip_purchase_change_fail", params);
            }
        }
    }

    /**
     * Turns BillingHelper callbacks into changes to the agent's state, dialogs and stores.
     */
    private class BillingListener implements BillingHelper.Listener {
        /**
         * Clears the progress dialog first. With a tracked activity, it then stores availability
         * in billing.prefs, false only for code 3. It shows the Play-unavailable dialog for -1,
         * and for 0 replays a purchase that startPurchase parked.
         */
        @Override
        public void onBillingSetup(int errorCode) {
            dismissTransformDialog();

            if (!activityStack.isEmpty()) {
                Activity context = activityStack.getLast();
                if (errorCode == 3) {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", AccountHelper.getCountry(context));
                    EventTracker.logEventWithParams(context, "vip_billing_service_unavailable", params);

                    context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("is_billing_available", false)
                            .apply();
                } else {
                    context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("is_billing_available", true)
                            .apply();
                }

                if (errorCode == -1) {
                    showGooglePlayUnavailableDialog();
                }

                if (errorCode == 0) {
                    if (!context.isFinishing()) {
                        // A replay needs both type and source. The replayed startPurchase sets
                        // purchaseInProgress again, and all three pending fields are cleared
                        // afterwards.
                        if (!TextUtils.isEmpty(pendingType) && !TextUtils.isEmpty(pendingSource)) {
                            startPurchase(pendingType, pendingSku, pendingSource);

                            pendingType = null;
                            pendingSource = null;
                            pendingSku = null;
                        }
                    }
                }
            }
        }

        /**
         * On a result of 0, the token is removed from both the pending-consumption and
         * finished-order stores, closing out a one-time purchase. Other results keep both marks,
         * so the next purchase update tries to consume it again.
         */
        @Override
        public void onConsumed(String purchaseToken, int billingResult) {
            if (!activityStack.isEmpty()) {
                Activity context = activityStack.getLast();
                if (billingResult == 0) {
                    BillingStore.removePendingConsumed(context, purchaseToken);
                    BillingStore.removeFinishedOrder(context, purchaseToken);
                }
            }
        }

        /**
         * Caches the list and passes it to every listener. It then checks each purchase on the
         * topmost activity to decide whether it still needs server verification.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            purchases = purchaseList;
            for (PurchaseListener listener : listeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (!activityStack.isEmpty()) {
                Activity context = activityStack.getLast();
                if (purchaseList != null && !purchaseList.isEmpty()) {
                    for (Purchase purchase : purchaseList) {
                        // Already verified
                        if (BillingStore.isOrderFinished(context, purchase.getPurchaseToken())) {
                            // A verified one-time product is consumed again here in case an
                            // earlier consume did not complete. Any leftover pending mark is
                            // cleared, and the token is never re-verified.
                            if (!isSubscription(purchase.getSku())) {
                                BillingStore.addPendingConsumed(context, purchase.getPurchaseToken());
                                billingClient.consume(purchase.getPurchaseToken());
                            }

                            if (BillingStore.isSkuPending(context, purchase.getPurchaseToken())) {
                                BillingStore.removePendingSku(context, purchase.getPurchaseToken());
                            }

                            continue;
                        }

                        // The value read here is the start time a verifier saved under this token,
                        // or 0 if none ran, so both age checks pass for a new token. For example,
                        // a pending token whose verifier started 90 s ago is skipped (90000 ≤
                        // 120000); at 150 s it passes both checks and is verified again.
                        SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                        long purchaseTime = sp.getLong(purchase.getPurchaseToken(), 0L);
                        if (BillingStore.isSkuPending(context, purchase.getPurchaseToken()) && (System.currentTimeMillis() - purchaseTime) <= 120000L) {
                            continue;
                        }

                        // Skip if the user isn't ready or verification started within the last minute
                        if (!ServerCache.isUserReady() || (System.currentTimeMillis() - purchaseTime) <= 60000L) {
                            continue;
                        }

                        Map<String, String> params = new HashMap<>();
                        params.put("country", AccountHelper.getCountry(context));
                        EventTracker.logEventWithParams(context, "vip_purchase_success", params);

                        // The token is marked pending before its verifier starts, so a quick
                        // second update skips it for up to two minutes.
                        BillingStore.addPendingSku(context, purchase.getPurchaseToken());

                        // The progress dialog appears only if the user started a purchase;
                        // otherwise verification runs with no UI.
                        showTransformDialog();
                        PurchaseVerifier verifier = new PurchaseVerifier(context, BillingAgent.this, purchase);
                        verifier.start();
                    }
                }
            }
        }

        /**
         * Shows the same dialog as setup code -1, with the same check for a purchase in progress.
         */
        @Override
        public void onGooglePlayUnavailable() {
            showGooglePlayUnavailableDialog();
        }

        /**
         * Interrupts the user only when the progress dialog is visible: the dialog is dismissed
         * and replaced by a short toast. The error code is logged whenever an activity is tracked.
         */
        @Override
        public void onPlayConsoleError(int errorCode) {
            if (activityStack.isEmpty())
                return;

            Activity context = activityStack.getLast();

            if (transformDialog != null && transformDialog.isShowing()) {
                dismissTransformDialog();
                Toast.makeText(context, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            Map<String, String> params = new HashMap<>();
            params.put("error_code", String.valueOf(errorCode));
            params.put("country", AccountHelper.getCountry(context));
            EventTracker.logEventWithParams(context, "play_billing_console_error", params);
        }
    }
}
