/*
 * Reports a bonus amount for the current user to the server's bonus endpoint. On success it adds
 * the returned bytes and seconds to the cached user, saves the user and calls the callback on the
 * handler's thread. If no user is cached at start, or the request fails with anything other than
 * bad JSON, the action and amount are stored as "action,amount" strings in the
 * key_bonus_set_to_verify set. retryPendingBonuses later reads that set, sums the amounts into one
 * new thread and clears the set before running it.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.util.AccountHelper;
import com.velvovia.vpn.diagnose.TaskExecutor;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.vip.common.VipFactory;
import co.mellevel.lib.vip.config.VipManager;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.utils.DeviceInfo;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BonusVerifyThread extends Thread {

    protected String action;
    private Map<String, Object> extras;
    private Handler handler;
    private BonusVerifyThread.BonusCallback callback;
    private Context context;
    /**
     * start does nothing unless this is positive while a user is cached.
     */
    private int amount = -1;

    public interface BonusCallback {
        void onBonusVerified(VpnBonus bonus);
    }

    public BonusVerifyThread(Context context, String action, Map<String, Object> extras, BonusVerifyThread.BonusCallback callback, int amount) {
        this.context = context.getApplicationContext();
        this.action = action;
        this.extras = extras;
        // A Handler built with no arguments binds to the looper of the constructing thread, so
        // that thread needs a looper, and the callback is posted back to it.
        this.handler = new Handler();
        this.callback = callback;
        this.amount = amount;
    }

    @Override
    public synchronized void start() {
        // With no cached user, the bonus is saved for later whatever its amount, and no thread
        // runs. With a user, only a positive amount starts the thread; zero or less is dropped.
        if (ServerCache.user == null) {
            savePendingBonus();
        } else if (amount > 0) {
            super.start();
        }
    }

    private void savePendingBonus() {
        Set<String> bonusesToVerify = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                .getStringSet("key_bonus_set_to_verify", new HashSet<String>());

        // An empty set simply gets one entry, for example action "x" with amount 5 stored as
        // "x,5".
        if (bonusesToVerify.isEmpty()) {
            Set<String> bonuses = new HashSet<>(bonusesToVerify);
            bonuses.add(action + "," + amount);

            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                    .edit().putStringSet("key_bonus_set_to_verify", bonuses).apply();
        } else {
            Set<String> bonuses = new HashSet<>();
            for (String s : bonusesToVerify) {
                String[] bonusInfo = s.split(",");
                if (bonusInfo.length == 2) {
                    action = bonusInfo[0];
                    if (TextUtils.equals(action, bonusInfo[0])) {
                        try {
                            int verifiedBonus = Integer.parseInt(bonusInfo[1]) + amount;
                            bonuses.add(action + "," + verifiedBonus);
                            continue;
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                // An entry that does not split into exactly two parts, or whose number fails to
                // parse, is kept as it was.
                bonuses.add(s);
            }
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                    .edit().putStringSet("key_bonus_set_to_verify", bonuses).apply();
        }
    }

    @Override
    public void run() {
        VpnBonus bonus = null;
        try {
            // The request body holds the user's ids and token, the amount, the action and the
            // package name. Extras are added last, so an extra with the same key replaces a base
            // field.
            JSONObject json = new JSONObject();
            json.put("uid", ServerCache.user.uid);
            json.put("token", ServerCache.user.token);
            json.put("user_id", ServerCache.user.userId);
            json.put("amount", amount);
            json.put("action", action);
            json.put("package_name", context.getPackageName());
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.put(key, extras.get(key));
                }
            }
            String url = VipFactory.createVipManager().getUrl(VipManager.PathType.BONUS);
            String response = JsonHttpClient.getInstance().post(url, json);
            // An empty response leaves bonus null, so nothing is saved, posted or queued again.
            if (!TextUtils.isEmpty(response)) {
                bonus = new Gson().fromJson(response, VpnBonus.class);
                // The cached user is updated before the broadcast goes out, so receivers already
                // see the new totals in ServerCache.
                ServerCache.user.addBonus(bonus.getBonusBytes(), bonus.getBonusSeconds());
                sendVerifiedBroadcast(context);
            } else {
                bonus = null;
            }
        } catch (Exception e) {
            // A JsonSyntaxException is dropped without saving; any other exception queues the
            // bonus again through savePendingBonus.
            if (!(e instanceof JsonSyntaxException)) {
                //认证失败或者网络异常的情况下需要重新验证，需要将验证信息保存
                savePendingBonus();
            }
        }
        if (bonus != null) {
            /**
             * 1.将赠送的分钟/流量累加到本地用户数据
             * 2.再将更新过的用户数据保存到本地
             */
            AccountHelper.saveUser(context, ServerCache.user);
            final VpnBonus verified = bonus;
            // Posted through the handler so the callback runs on the thread that built this
            // object. A null callback, as passed by retryPendingBonuses, is skipped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onBonusVerified(verified);
                    }
                }
            });
        }
    }

    private void sendVerifiedBroadcast(Context context) {
        // The action comes from DeviceInfo.getAction for "vip_order_verified", and the intent
        // carries no extras.
        Intent intent = new Intent(DeviceInfo.getAction(context, "vip_order_verified"));
        context.sendBroadcast(intent);
    }

    static void retryPendingBonuses(Context context) {
        // Does nothing without a cached user, so stored bonuses stay until a later call finds one.
        if (ServerCache.user == null) return;
        Set<String> bonusesToVerify = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                .getStringSet("key_bonus_set_to_verify", null);
        String action = null;
        int amount = 0;
        if (bonusesToVerify != null && !bonusesToVerify.isEmpty()) {
            // Adds up the amounts of all two-part entries, for example "a,3" and "a,4" give 7,
            // sent as one request. The action used is the one from the last such entry read, and
            // unparsable numbers are skipped.
            for (String s : bonusesToVerify) {
                String[] bonusInfo = s.split(",");
                if (bonusInfo.length == 2) {
                    action = bonusInfo[0];
                    try {
                        amount += Integer.parseInt(bonusInfo[1]);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        // The stored set is removed before the thread runs, and run saves the bonus again if that
        // request fails. With no usable entry, action stays null and the set is left in place.
        if (!TextUtils.isEmpty(action)) {
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                    .edit().remove("key_bonus_set_to_verify").apply();
            BonusVerifyThread thread = new BonusVerifyThread(context, action, null, null, amount);
            TaskExecutor.getInstance().execute(thread);
        }
    }

}
