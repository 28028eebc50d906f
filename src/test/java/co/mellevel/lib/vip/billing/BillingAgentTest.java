/*
 * Runs the purchase flow against a local ApiServer and a scripted BillingClient: a purchase is
 * recorded with a Play-style RSA signature, the agent checks it against the public key in the
 * app's IAB_APPKEY metadata, reports it to the buy endpoint, and the user turns VIP. setUp resets
 * SDK and billing state, points the gateways at the server, activates and saves a user, and
 * generates a fresh 2048-bit key pair. tearDown resets both and stops the server. Outcomes are
 * read from the EventTracker log tag, BillingStore marks and ServerCache.
 */
package co.mellevel.lib.vip.billing;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static co.mellevel.lib.SdkTestSupport.gateways;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.vip.activity.VipWelcomeActivity;

import com.android.billingclient.api.BillingClient;
import com.velvovia.vpn.R;
import com.velvovia.vpn.app.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {

    private ApiServer api;
    private KeyPair play;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        BillingClient.reset();
        api = new ApiServer();
        gateways(api.url());
        // Activation goes to the local server's ACTIVATE URL, and the user is saved so a purchase
        // has someone to credit.
        AccountHelper.saveUser(app(), AccountHelper.activate(app(), ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        play = generator.generateKeyPair();
        // Only the public key goes into metadata, Base64 without line breaks; the private half
        // stays in play to sign purchases.
        SdkTestSupport.metaData().putString("IAB_APPKEY", Base64.encodeToString(play.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.reset();
        SdkTestSupport.reset();
        api.stop();
    }

    /** Records a purchase of sku as Play would sign it; a bad signature when signed is false. */
    private String recordPurchase(String sku, boolean signed) throws Exception {
        // The token derives from the sku, e.g. token-vpn_day_30, so a test can look up its
        // BillingStore mark.
        String token = "token-" + sku;
        String json = new JSONObject().put("orderId", "GPA.1").put("packageName", app().getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(play.getPrivate());
        // For a bad purchase the JSON plus a trailing space is signed, so the signature is well
        // formed but does not match the stored JSON.
        signer.update((signed ? json : json + " ").getBytes("UTF-8"));
        BillingClient.recordPurchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        return token;
    }

    /**
     * True when any EventTracker message starts with the event name.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.startsWith(event)) return true;
        }
        return false;
    }

    @Test
    public void purchaseEndsUnpaidThenARecordedDayPassMakesTheUserVip() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing recorded yet, the VIP button's purchase ends as a cancel and the user stays
        // free.
        activity.findViewById(R.id.vip).performClick();
        await(() -> logged("vip_purchase_cancel"), 5000);
        assertFalse(ServerCache.isVip());

        String token = recordPurchase("vpn_day_30", true);
        // Reconnecting lets the agent pick up the recorded day pass; the wait needs VIP in the
        // cache, a started activity and the VIP label on the button.
        BillingAgent.getInstance(activity).connectBilling();
        final String vip = activity.getString(R.string.state_vip);
        await(() -> ServerCache.isVip() && shadowOf(activity).peekNextStartedActivity() != null
                && vip.equals(vipButton(activity)), 10000);
        // consumed: the verified mark goes once Play confirms
        await(() -> !BillingStore.hasPendingConsumed(app()) && !BillingStore.isOrderFinished(app(), token), 5000);

        // The server saw the sku, the saved user is VIP, and the welcome screen was started for a
        // paid rather than free VIP.
        assertEquals("vpn_day_30", api.requests("buy").get(0).body.getString("productId"));
        assertTrue(AccountHelper.loadUser(app()).isVip());
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertFalse(welcome.getBooleanExtra("free_vip", true));
        // A newly built MainActivity also shows the VIP label, so the state outlives the
        // purchasing activity.
        assertEquals(vip, vipButton(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static String vipButton(MainActivity activity) {
        return ((Button) activity.findViewById(R.id.vip)).getText().toString();
    }

    @Test
    public void aBadSignatureIsDropped() throws Exception {
        recordPurchase("vpn_day_30", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] updated = {false};
        // The listener fires once the agent has processed the purchase list; non-null means that
        // processing ran.
        BillingAgent.getInstance(activity).addListener(purchases -> updated[0] = purchases != null);
        await(() -> updated[0], 5000);
        // A short pause gives any buy request time to arrive before asserting none did.
        Thread.sleep(300);
        assertTrue(api.requests("buy").isEmpty());
    }

    @Test
    public void aRefusedPurchaseIsLoggedAndItsTokenStaysVerified() throws Exception {
        // This sku's purchase is refused: the failure is logged, the token stays marked finished,
        // and the user stays free.
        String token = recordPurchase("vpn_gift_week", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> logged("vip_purchase_change_fail"), 10000);

        assertTrue(BillingStore.isOrderFinished(app(), token));
        assertFalse(ServerCache.isVip());
    }

    @Test
    public void anUnavailableBillingSetupMarksBillingUnavailable() throws Exception {
        // Setup answers BILLING_UNAVAILABLE; the wait is for the key to exist at all, since the
        // read below defaults to true.
        BillingClient.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> app().getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).contains("is_billing_available"), 5000);
        assertFalse(app().getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getBoolean("is_billing_available", true));
    }
}
