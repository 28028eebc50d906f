/*
 * Claims a one-time referral bonus for the signed-in user. The constructor fills both user ids
 * only when no bonus days are stored yet and the saved invite link contains "referral=". Otherwise
 * the ids stay 0 and start() declines to launch the thread. run() posts both ids, stores the days
 * the server grants, and refreshes the account's remaining time.
 */
package com.velvovia.vpn.invite;

import android.text.TextUtils;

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

public class InviteeBonusTask extends Thread {

	/**
	 * Static, so it is shared by all instances of this class. It is cleared at the end of run()
	 * even when the request throws.
	 */
	private static boolean running = false;

	private ConnectionInfo account;
	private long inviterUserId;
	private long inviteeUserId;
	private int bonusDays;

	public InviteeBonusTask() {
		if (ServerCache.user == null || ServerCache.user.userId <= 0)
			return;

		bonusDays = PreferenceStore.getInstance().getInvitedBonusDays();
		// A stored nonzero value means the bonus was already granted, so no ids are filled.
		if (bonusDays != 0)
			return;

		String invitedBy = PreferenceStore.getInstance().getInvitedByFacebook();
		if (TextUtils.isEmpty(invitedBy))
			return;

		// the inviter's user id follows the "referral=" marker
		String key = "referral=";
		int pos = invitedBy.indexOf(key);
		if (pos > 0) {
			this.account = ServerCache.user;
			// Example: "x?referral=42" gives 42. Everything after the marker must parse as a long,
			// and pos > 0 ignores a marker at index 0.
			inviterUserId = Long.valueOf(invitedBy.substring(pos+key.length()));
			inviteeUserId = ServerCache.user.userId;
		}
	}

	@Override
	public synchronized void start() {
		if (running)
			return;

		if (inviterUserId <= 0 || inviteeUserId <= 0)
			return;

		running = true;
		super.start();
	}

	@Override
	public void run() {

		try {
			String url = ApiUrls.getUrl(ApiUrls.ApiUrlType.INVITEE_BONUS);
			JSONObject json = new JSONObject();
			json.put("invitee_user_id", inviteeUserId);
			json.put("inviter_user_id", inviterUserId);
			json.put("bonus_days", RemoteConfig.getConfig(AppContext.getInstance()).optInt("invite_bonus_days", 7));
			String response = JsonHttpClient.getInstance().post(url, json);
			JSONObject result = new JSONObject(response);
			// The server's count, not the requested one, is stored, so a reply of 0 leaves this
			// user eligible next time.
			this.bonusDays = result.getInt("bonus_days");
			PreferenceStore.getInstance().setInvitedBonusDays(bonusDays);

			// stats
			EventTracker.logEventWithKeyValue(AppContext.getInstance(), "stat_4_9_0_invite_bonus", "invitee", "days_"+bonusDays);

			if (AccountHelper.fetchRemain(account, ApiUrls.getVipUrl(ApiUrls.ApiUrlType.REMAIN))){
				AccountHelper.saveUser(AppContext.getInstance(), account);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		running = false;
	}
}
