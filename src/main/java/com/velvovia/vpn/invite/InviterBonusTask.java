/*
 * Claims the inviter's share of the referral bonus for the signed-in user on a background thread.
 * The constructor captures the cached user. start() launches only when that user's id is positive
 * and no other task of this class is running. run() posts the id with the configured bonus length,
 * stores the granted days and refreshes the account's remaining time.
 */
package com.velvovia.vpn.invite;

import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.stat.EventTracker;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.support.PreferenceStore;
import com.velvovia.vpn.support.RemoteConfig;

import org.json.JSONObject;

public class InviterBonusTask extends Thread {

	private static boolean running = false;

	private ConnectionInfo account;
	private long inviterUserId;

	public InviterBonusTask() {
		if (ServerCache.user == null || ServerCache.user.userId <= 0)
			return;

		this.account = ServerCache.user;
		inviterUserId = ServerCache.user.userId;
	}

	@Override
	public synchronized void start() {
		if (running)
			return;

		if (inviterUserId <= 0)
			return;

		running = true;
		super.start();
	}

	@Override
	public void run() {

		try {
			String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.INVITER_BONUS);
			JSONObject json = new JSONObject();
			json.put("inviter_user_id", inviterUserId);
			// The bonus length comes from remote config, falling back to 7 days.
			json.put("bonus_days", RemoteConfig.getConfig(AppContext.getInstance()).optInt("invite_bonus_days", 7));
			String response = JsonHttpClient.getInstance().post(url, json);
			JSONObject result = new JSONObject(response);
			int bonusDays = result.getInt("bonus_days");
			// This is stored even when 0, overwriting any earlier value; only positive grants are
			// logged below.
			PreferenceStore.getInstance().setInviterBonusDays(bonusDays);

			// stats
			if (bonusDays > 0)
				EventTracker.logEventWithKeyValue(AppContext.getInstance(), "stat_4_9_0_invite_bonus", "inviter", "days_"+bonusDays);

			if (AccountHelper.fetchRemain(account, ApiUrls.getVipUrl(ApiUrls.ApiUrlType.REMAIN))){
				AccountHelper.saveUser(AppContext.getInstance(), account);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		running = false;
	}
}
