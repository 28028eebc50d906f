/*
 * Shows a popup that lists the device's accounts, each marked with a VIP or plain icon, plus a
 * final entry that opens the system add-account screen. VIP states are cached per account in
 * vipStates. When the cache size differs from the account count, a VipStatusLoader queries the
 * server for each uncached account on a TaskExecutor thread, updates icons as results arrive, and
 * then swaps in the new cache on the UI thread. Choosing an account records it and switches to it
 * once its status is cached, either at once or when loading finishes.
 */
package co.mellevel.lib.vip.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ServerCache;
import com.velvovia.vpn.diagnose.TaskExecutor;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.vip.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountSwitchMenu {
    /**
     * Must be an Activity, because the loader casts it to post work to the UI thread.
     */
    private Context context;
    private AccountMenuListener listener;
    /**
     * Maps each account name to its last fetched user info; the loader replaces the whole map, and
     * does so on the UI thread.
     */
    private Map<String, ConnectionInfo> vipStates = new HashMap<>();
    private String selectedAccount;

    public AccountSwitchMenu(Context context, AccountMenuListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showMenu(View view) {
        final PopupMenu popupMenu = new PopupMenu(context, view, Gravity.END);
        try {
            // Reaches the support PopupMenu's private mPopup helper to force icons to show. If the
            // field is absent or the cast fails, the error is printed and the menu still shows,
            // possibly without icons.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) mPopup.get(popupMenu);
            helper.setForceShowIcon(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        List<String> accounts = AccountHelper.getAccounts(context);
        Menu menu = popupMenu.getMenu();
        for (String account : accounts) {
            menu.add(account);
        }
        menu.add(context.getString(R.string.vip_add_account));

        // Only the counts are compared. An account whose earlier query failed was never cached, so
        // the sizes stay unequal and the next showMenu retries it.
        if (vipStates.size() != accounts.size()) {
            listener.onLoadingChanged(true);
            TaskExecutor.getInstance().execute(new VipStatusLoader(popupMenu.getMenu(), accounts));
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The last item is the add-account entry appended above; the click handler tells it
            // apart from account rows by its intent.
            if (i == menu.size() - 1) {
                item.setIntent(new Intent(Settings.ACTION_ADD_ACCOUNT));
                item.setIcon(R.drawable.ic_add_green);
            } else if (isVipAccount(item.getTitle().toString())) {
                item.setIcon(R.drawable.ic_vip_gold);
            } else {
                item.setIcon(R.drawable.ic_vip_default);
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getIntent() != null) {
                    context.startActivity(item.getIntent());
                } else {
                    selectedAccount = item.getTitle().toString();
                    listener.onAccountSelected(selectedAccount);
                    // If this account's status is not cached yet, this does nothing now; the
                    // loader calls applySelectedAccount again when it finishes.
                    applySelectedAccount();
                }
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                listener.onIconChanged(R.drawable.ic_arrow_down_white);
            }
        });

        listener.onIconChanged(R.drawable.ic_arrow_up_white);
        popupMenu.show();
    }

    private boolean isVipAccount(String account) {
        if (vipStates.containsKey(account)) {
            return vipStates.get(account).isVip();
        } else {
            // For an account with no cached status, only the current account can show as VIP,
            // based on the global ServerCache flag.
            return account.equals(AccountHelper.getCurrentAccount(context)) && ServerCache.isVip();
        }
    }

    private void applySelectedAccount() {
        if (!TextUtils.isEmpty(selectedAccount) && vipStates.containsKey(selectedAccount)) {
            AccountHelper.setCurrentAccount(selectedAccount);
            // This is read before ServerCache.user is replaced, so it holds the previous account's
            // VIP state; the sync then runs only for a switch from VIP to non-VIP.
            boolean isVip = ServerCache.isVip();
            ConnectionInfo userInfo = vipStates.get(selectedAccount);
            if (userInfo != null) {
                ServerCache.user = userInfo;
                AccountHelper.saveUser(context, userInfo);
                if (isVip) {
                    startVipSync(userInfo);
                }
            }

            listener.onAccountSwitched();
        }
    }

    private void startVipSync(ConnectionInfo info) {
        // Refetches servers only when the new account is not VIP and some nodes are already
        // cached, and records the refresh time in VipPreferences.
        if (info != null && !info.isVip() && VpnManager.getInstance().getCachedNodes().size() != 0) {
            // switched to a non-vip account, fetch the server list again
            new ServerListFetcher(context).setForceFetch(true).start();
            // set Fresh severs time
            VipPreferences.getInstance().setFreshServersTime(System.currentTimeMillis());
        }
    }

    private class VipStatusLoader implements Runnable {
        private Menu menu;
        private List<String> accountNames;
        /**
         * Copied from vipStates when the loader is built, so accounts already known survive when
         * this map replaces vipStates.
         */
        private Map<String, ConnectionInfo> loadedVips = new HashMap<>(vipStates);

        private VipStatusLoader(Menu menu, List<String> accountNames) {
            this.menu = menu;
            this.accountNames = accountNames;
        }

        @Override
        public void run() {
            // Accounts already in vipStates are skipped; loadedVips starts as a copy of vipStates,
            // so they stay cached when it replaces vipStates.
            for (String account: accountNames) {
                if (!vipStates.containsKey(account)) {
                    refreshIcon(account);
                }
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runnable is posted after every refreshIcon update from this thread, so
                    // it runs after all of them have added to loadedVips. retainAll then drops
                    // accounts that are no longer on the device.
                    loadedVips.keySet().retainAll(accountNames);
                    vipStates = loadedVips;
                    listener.onLoadingChanged(false);
                    applySelectedAccount();
                }
            });
        }

        private void refreshIcon(final String name) {
            // Blocks on the network on the loader thread; only the result goes to the UI thread,
            // which is where loadedVips and the menu are changed.
            final ConnectionInfo info = queryVipStatus(name);
            final boolean isVip = info != null && info.isVip();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        loadedVips.put(name, info);
                    }
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.getTitle().equals(name)) {
                            item.setIcon(isVip ? R.drawable.ic_vip_gold : R.drawable.ic_vip_default);
                        }
                    }
                }
            });
        }

        private ConnectionInfo queryVipStatus(String userName) {
            ConnectionInfo info = null;
            try {
                JSONObject request = AccountHelper.buildRequestParams(context);
                // An empty name sends the request without a google_account field.
                if (!TextUtils.isEmpty(userName)) {
                    request.put("google_account", userName);
                }

                String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.ACTIVATE);
                // Posts the device parameters to the ACTIVATE endpoint, parses the user info, then
                // fills in its remaining time from the REMAIN endpoint. Any failure, parse errors
                // included, gives null, so that account stays uncached.
                JSONObject response = new JSONObject(JsonHttpClient.getInstance().post(url, request));
                info = AccountHelper.parseUserInfo(response);
                AccountHelper.fetchRemain(info, ApiUrls.getUrl(ApiUrls.ApiUrlType.REMAIN));
            } catch (Throwable e) {
                e.printStackTrace();
                info = null;
            }
            return info;
        }
    }

    /**
     * onLoadingChanged brackets a status load, onAccountSelected fires on every account tap,
     * onAccountSwitched fires only when a switch is applied, and onIconChanged gives the up arrow
     * on show and the down arrow on dismiss.
     */
    public interface AccountMenuListener {
        void onLoadingChanged(boolean loading);
        void onAccountSwitched();
        void onAccountSelected(String account);
        void onIconChanged(int resId);
    }
}
