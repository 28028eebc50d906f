/*
 * Ties the screen to the VpnManager as its VpnListener. The listener callbacks set the state text
 * and the connect button label, and start or stop the orbit animation. The node list is refilled
 * from free then premium nodes on create, on prepare and on an account switch. The VIP button
 * label is refreshed from ServerCache at those points and again when the verified-purchase
 * broadcast arrives. onDestroy undoes the receiver and listener registrations that onCreate makes.
 */
package com.velvovia.vpn.app;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.BannerAd;
import co.mellevel.lib.api.VpnNotifier;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.rate.RateCallback;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.common.AccountSwitchMenu;
import co.mellevel.lib.vip.utils.DeviceInfo;

import com.velvovia.vpn.R;
import com.velvovia.vpn.diagnose.DiagnoseManager;
import com.velvovia.vpn.diagnose.SpeedCallback;
import com.velvovia.vpn.support.PathAnimatorFactory;
import com.velvovia.vpn.support.RemoteConfig;

import java.util.ArrayList;

/**
 * The launcher screen: the VPN nodes, the state, connect/disconnect, going VIP, switching
 * accounts, the network diagnosis, a native ad and the featured app's page (a full-screen home ad).
 */
public class MainActivity extends AppCompatActivity implements VpnListener, AccountSwitchMenu.AccountMenuListener {

    /**
     * Request code for the VPN consent screen; onActivityResult connects only when this code comes
     * back with RESULT_OK.
     */
    private static final int REQUEST_VPN = 1;
    /** Ad placements of the remote config ("com_config"). */
    private static final String NATIVE_AD = "main_native";
    /**
     * The full-screen placement that is preloaded in onCreate and checked before HomeAdActivity
     * opens.
     */
    private static final String HOME_AD = "home_full";

    private VpnManager manager;
    private BillingAgent billing;
    private TextView state;
    private TextView traffic;
    private TextView diagnoseResult;
    private Button connect;
    private ListView nodes;
    private ArrayAdapter<VpnNode> adapter;
    /**
     * Runs only while connecting. It is cancelled on connected, disconnected, error and destroy.
     */
    private ValueAnimator orbit;
    /**
     * Null until a row is tapped, and pickNode then falls back to the best node.
     */
    private VpnNode selected;
    private FrameLayout adSlot;
    /** The SDK's broadcast once the API verified a purchase. */
    private final BroadcastReceiver vipVerified = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showVip();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        state = findViewById(R.id.state);
        traffic = findViewById(R.id.traffic);
        diagnoseResult = findViewById(R.id.diagnose_result);
        connect = findViewById(R.id.connect);
        nodes = findViewById(R.id.nodes);
        orbit = PathAnimatorFactory.createOrbitAnimator(findViewById(R.id.orbit), 8, false);

        // Starts empty; showNodes fills it. The list rows show each node's toString.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<VpnNode>());
        nodes.setAdapter(adapter);
        nodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = adapter.getItem(position);
            }
        });
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles on whether the service is running, not on its own label.
                if (OpenVpnService.isRunning()) {
                    manager.disconnect();
                } else {
                    manager.connect(pickNode());
                }
            }
        });
        billing = BillingAgent.getInstance(this);
        findViewById(R.id.vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VIP button always buys the monthly product, with "main" as the source.
                billing.purchase(VipInfo.IAB_PRODUCT_MONTHLY, "main");
            }
        });
        final AccountSwitchMenu accountMenu = new AccountSwitchMenu(this, this);
        findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountMenu.showMenu(v);
            }
        });
        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
            }
        });
        findViewById(R.id.diagnose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diagnose();
            }
        });

        adSlot = findViewById(R.id.ad_slot);
        // When the native ad finishes loading, onAdLoaded renders it. The direct call below
        // renders an ad that is already available right away.
        AdManager.loadAd(this, NATIVE_AD, new AdListenerAdapter() {
            @Override
            public void onAdLoaded() {
                showNativeAd();
            }
        });
        showNativeAd();
        // Preloaded with no listener. The button below opens HomeAdActivity only when an ad of
        // type "full_home" is on hand; otherwise the tap does nothing.
        AdManager.loadAd(this, HOME_AD, null);
        findViewById(R.id.home_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdManager.fetchAdOfType(HOME_AD, "full_home") != null) {
                    startActivity(new Intent(MainActivity.this, HomeAdActivity.class).putExtra("ad_placement", HOME_AD));
                }
            }
        });

        // The listener is added before the first fill, and the initial state comes from
        // OpenVpnService.isConnected, not from a callback.
        manager = VpnManager.getInstance(this);
        manager.addListener(this);
        showNodes();
        state.setText(OpenVpnService.isConnected() ? R.string.state_connected : R.string.state_disconnected);
        showVip();
        // The action is built by DeviceInfo.getAction as the package name plus
        // ".vip.vip_order_verified"; for package p, that is "p.vip.vip_order_verified".
        registerReceiver(vipVerified, new IntentFilter(DeviceInfo.getAction(this, "vip_order_verified")));
    }

    @Override
    protected void onDestroy() {
        // The receiver and the listener are dropped here, so neither the broadcast nor the manager
        // calls back into a destroyed activity.
        unregisterReceiver(vipVerified);
        manager.removeListener(this);
        orbit.cancel();
        super.onDestroy();
    }

    private void showNativeAd() {
        // Only an ad of type "native_advanced_admob" is rendered, cast to BannerAd, into adSlot;
        // with none on hand the slot stays as laid out.
        AdBase ad = AdManager.fetchAdOfType(NATIVE_AD, "native_advanced_admob");
        if (ad != null) {
            ((BannerAd) ad).renderAd(adSlot);
        }
    }

    /** The nodes whose servers answered the fetch's ping, free then VIP. */
    private void showNodes() {
        adapter.clear();
        adapter.addAll(manager.getFreeNodes(true));
        adapter.addAll(manager.getPremiumNodes(true));
    }

    /** The picked row, else the best node that answered the ping. */
    private VpnNode pickNode() {
        return selected != null ? selected : VpnManager.pickBestNode(null, null, null, false, true);
    }

    /**
     * The label follows ServerCache.isVip each time this runs; nothing else updates it.
     */
    private void showVip() {
        ((Button) findViewById(R.id.vip)).setText(ServerCache.isVip() ? R.string.state_vip : R.string.go_vip);
    }

    /**
     * The rate dialog as the remote "rate_config" sets it up; its feedback path opens the
     * feedback screen.
     */
    private void showRateDialog() {
        RateDialogFragment dialog = new RateDialogFragment();
        // The dialog is set up from the remote "rate_config" JSON before it is shown.
        dialog.applyConfig(RateConfig.fromJson(RemoteConfig.getJson(this, "rate_config")));
        dialog.setCallback(new RateCallback() {
            @Override
            public void onFeedback() {
                Intent intent = new Intent(MainActivity.this, ACFeedbackActivity.class);
                // The user id and token are passed only when a user is cached; otherwise the
                // feedback screen opens without them.
                if (ServerCache.user != null) {
                    intent.putExtra("user_id", ServerCache.user.uid);
                    intent.putExtra("token", ServerCache.user.token);
                }
                startActivity(intent);
            }
        });
        dialog.show(getSupportFragmentManager(), "rate");
    }

    private void diagnose() {
        // The three checks run in this order before start, and start receives the callback before
        // startSpeedSampling is called.
        final DiagnoseManager diagnose = new DiagnoseManager(this);
        diagnose.resolveDomain();
        diagnose.testServerPorts();
        diagnose.collectNormalServers();
        diagnose.start(new SpeedCallback() {
            @Override
            public void onSpeedUpdate(float progress, final float rate) {
                // The callbacks may arrive off the main thread, so the view is touched only
                // through runOnUiThread. The float rate is cut to a long before formatting, so
                // 1536.7 bytes/s is formatted as 1536. The progress value is not shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        diagnoseResult.setText(getString(R.string.diagnose_running, VpnNotifier.formatTraffic((long) rate, false)));
                    }
                });
            }

            @Override
            public void onSpeedResult(final float speed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        diagnoseResult.setText(getString(R.string.diagnose_result, VpnNotifier.formatTraffic((long) speed, false)));
                    }
                });
            }
        });
        diagnose.startSpeedSampling();
    }

    /**
     * The node list and VIP label are refilled first, so the count reflects them; for example,
     * three free and two premium nodes give 5.
     */
    @Override
    public void onPrepare() {
        showNodes();
        showVip();
        state.setText(getString(R.string.state_ready, adapter.getCount()));
    }

    @Override
    public void onConnecting(VpnNode node) {
        // The node's toString, the same text its list row shows, follows the connecting label.
        state.setText(getString(R.string.state_connecting) + " " + node);
        // The label already reads "disconnect" while connecting, which matches the click handler:
        // a running service is disconnected.
        connect.setText(R.string.disconnect);
        orbit.start();
    }

    @Override
    public void onConnected(VpnNode node) {
        orbit.cancel();
        state.setText(getString(R.string.state_connected) + " " + node);
        connect.setText(R.string.disconnect);
    }

    @Override
    public void onDisconnected(VpnNode node) {
        orbit.cancel();
        state.setText(R.string.state_disconnected);
        connect.setText(R.string.connect);
    }

    @Override
    public void onError(int code, String message) {
        orbit.cancel();
        state.setText(getString(R.string.state_error, message));
        connect.setText(R.string.connect);
    }

    @Override
    public void onPermissionRequired(Intent intent) {
        // The consent screen's answer returns through onActivityResult, which then retries the
        // connect.
        state.setText(R.string.state_permission);
        startActivityForResult(intent, REQUEST_VPN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            // Connects with pickNode again, so the row picked before consent, or the best node, is
            // used.
            manager.connect(pickNode());
        }
    }

    @Override
    public void onTraffic(final long sent, final long recv) {
        // Traffic updates may come off the main thread, so they are posted to it before sent and
        // received are formatted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                traffic.setText(getString(R.string.traffic, VpnNotifier.formatTraffic(sent, false), VpnNotifier.formatTraffic(recv, false)));
            }
        });
    }

    /**
     * Loading changes are not shown on this screen.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void onAccountSwitched() {
        // A new account can see different nodes and VIP status, so both are refreshed.
        showNodes();
        showVip();
    }

    @Override
    public void onAccountSelected(String account) {
        ((Button) findViewById(R.id.account)).setText(account);
    }

    @Override
    public void onIconChanged(int resId) {
        ((Button) findViewById(R.id.account)).setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    @Override
    public boolean shouldSwitchPort(int port, String proto) {
        // Every port switch the manager asks about is accepted.
        return true;
    }

    @Override
    public boolean shouldSwitchServer(VpnNode node) {
        // Every server switch the manager asks about is accepted.
        return true;
    }
}
