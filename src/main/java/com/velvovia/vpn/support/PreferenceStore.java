/*
 * Persists app settings and counters in one private SharedPreferences file through a lazily
 * created singleton. Each public getter and setter maps one fixed key to a private typed helper.
 * Writes go through apply(), which updates the in-memory values at once and saves to disk in the
 * background. Missing keys come back as false, an empty string, 0 or -1 depending on the helper,
 * and some getters let the caller choose the default.
 */
package com.velvovia.vpn.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovia.vpn.app.AppContext;

public class PreferenceStore {

    private static volatile PreferenceStore instance;
    private SharedPreferences prefs = null;

    /**
     * These strings are the names stored on the device. Changing one makes the saved value
     * unreachable, and its getter then returns the default.
     */
    private final String keyCheckedCountry = "checked_country";
    private final String keyCheckedArea = "checked_area";
    private final String keyCheckedVip = "checked_vip";
    private final String keyCheckedServer = "key_checked_server";
    private final String keyVipDisconnectToRefresh = "vip_disconnect_to_refresh";
    private final String keyInviterBonusDays = "inviter_bonus_days";
    private final String keyInvitedBonusShown = "invited_bonus_shown";
    private final String keyInvitedBonusDays = "invited_bonus_days";
    private final String keyInvitedByFacebook = "invited_by_facebook";
    private final String keyLaunchVpnMaster = "launch_vpn_master";
    private final String keyConnVpnErrorCount = "conn_vpn_error_count";
    private final String keyConnVpnErrorToday = "conn_vpn_error_today";
    private final String keyConnVpnErrorClearTime = "conn_vpn_error_clear_time";
    private final String keyInviteFacebook = "invite_facebook";
    private final String keyConnectedCount = "connected_count";
    private final String keyNotifyP2p = "notify_p2p";
    private final String keyConnectWhenMobileStarts = "connect_when_mobile_starts";
    private final String keyConnectWhenVpnStarts = "connect_when_vpn_starts";
    private final String keyTimeoutChange = "timeout_change";
    private final String keyTimeoutFeedback = "timeout_feedback";
    private final String keyTimeoutChangeServer = "timeout_change_server";
    private final String keyReauthorityDialogShown = "is_shown_reauthority_dialog";
    private final String keyTrafficUpdateTimestamp = "traffic_update_timestamp";
    private final String keyTrafficEarnedToday = "traffic_earned_today";
    private final String keyTrafficUsedToday = "traffic_used_today";
    private final String keyTrafficUsedCurrent = "traffic_used_current";
    private final String keyVpnOffWarningDialog = "vpn_off_warning_dialog";
    private final String keyVipGuideShow = "key_vip_guide_show";
    private final String keyScanFragmentShowed = "key_scan_fragment_showed";

    private PreferenceStore() {
        // The file name is fixed and every key in this class lives in this one file. It is opened
        // in private mode so other apps cannot read it.
        prefs = AppContext.getInstance().getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation; the field is volatile, so no thread sees it before prefs is set.
     */
    public static PreferenceStore getInstance() {
        // The outer check skips locking once the store exists. The inner one stops two threads
        // that both saw null from building two stores.
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }

    private void putBoolean(String key, boolean b) {
        // apply() returns before the disk write finishes. Reads in this process see the value at
        // once, but a crash right after may lose it.
        prefs.edit().putBoolean(key, b).apply();
    }

    private boolean getBoolean(String key) {
        // An absent key reads as false; use getBooleanOr where a different default is needed.
        return prefs.getBoolean(key, false);
    }

    private boolean getBooleanOr(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private void putString(String key, String s) {
        prefs.edit().putString(key, s).apply();
    }

    private String getString(String key) {
        // An absent key reads as an empty string rather than null.
        return prefs.getString(key, "");
    }

    private void putInt(String key, int n) {
        prefs.edit().putInt(key, n).apply();
    }

    private int getInt(String key, int defValue) {
        // The caller supplies the default; every int getter here passes 0 except
        // getConnVpnErrorCountOr.
        return prefs.getInt(key, defValue);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private long getLong(String key) {
        // An absent key reads as -1, unlike getLongOr, so callers can tell never-set from a stored
        // 0. Only getConnVpnErrorClearTime uses this helper.
        return prefs.getLong(key, -1L);
    }

    private long getLongOr(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public long getFirstLaunchTime() {
        // The key is a literal rather than a field; this returns 0 if it has never been written.
        return getLongOr("key_first_launch_time", 0);
    }

    public void setCheckedCountry(String country) {
        putString(keyCheckedCountry, country);
    }

    public String getCheckedCountry() {
        return getString(keyCheckedCountry);
    }

    public void setCheckedArea(String area) {
        putString(keyCheckedArea, area);
    }

    public String getCheckedArea() {
        return getString(keyCheckedArea);
    }

    public void setCheckedVip(boolean checkedVip) {
        putBoolean(keyCheckedVip, checkedVip);
    }

    public String getInvitedByFacebook() {
        return getString(keyInvitedByFacebook);
    }

    public void setInvitedByFacebook(String invitedByFacebook) {
        putString(keyInvitedByFacebook, invitedByFacebook);
    }

    public boolean isCheckedVip() {
        return getBoolean(keyCheckedVip);
    }

    /**
     * Unlike isCheckedVip, which reads an absent key as false, this returns the caller's default
     * until a value is stored.
     */
    public boolean getCheckedVipOr(boolean defValue) {
        return getBooleanOr(keyCheckedVip, defValue);
    }

    public void setCheckedServer(boolean checkedServer) {
        putBoolean(keyCheckedServer, checkedServer);
    }

    public boolean isCheckedServer() {
        return getBoolean(keyCheckedServer);
    }

    public void setTimeoutChangeServer(int n) {
        putInt(keyTimeoutChangeServer, n);
    }

    public int getTimeoutChangeServer() {
        return getInt(keyTimeoutChangeServer, 0);
    }

    public void setVipDisconnectToRefresh(boolean checked) {
        putBoolean(keyVipDisconnectToRefresh, checked);
    }

    public boolean isVipDisconnectToRefresh() {
        return getBoolean(keyVipDisconnectToRefresh);
    }

    public void setReauthorityDialogShown(boolean shown) {
        putBoolean(keyReauthorityDialogShown, shown);
    }

    public boolean isReauthorityDialogShown() {
        // A fresh install reads false here.
        return getBoolean(keyReauthorityDialogShown);
    }

    public void setInvitedBonusShown(boolean b) {
        putBoolean(keyInvitedBonusShown, b);
    }

    public boolean isInvitedBonusShown() {
        return getBoolean(keyInvitedBonusShown);
    }

    public void setInviteFacebook(boolean b) {
        putBoolean(keyInviteFacebook, b);
    }

    public boolean isInviteFacebook() {
        return getBoolean(keyInviteFacebook);
    }

    public void setNotifyP2p(boolean b) {
        putBoolean(keyNotifyP2p, b);
    }

    public boolean isNotifyP2p() {
        return getBoolean(keyNotifyP2p);
    }

    public void setConnectWhenMobileStarts(boolean b) {
        putBoolean(keyConnectWhenMobileStarts, b);
    }

    public boolean isConnectWhenMobileStarts() {
        return getBoolean(keyConnectWhenMobileStarts);
    }

    public void setConnectWhenVpnStarts(boolean b) {
        putBoolean(keyConnectWhenVpnStarts, b);
    }

    /**
     * Only an Or form exists for this key, so the caller decides what an unset value means.
     */
    public boolean getConnectWhenVpnStartsOr(boolean defValue) {
        return getBooleanOr(keyConnectWhenVpnStarts, defValue);
    }

    public void setInviterBonusDays(int n) {
        putInt(keyInviterBonusDays, n);
    }

    public int getInviterBonusDays() {
        // InviterBonusTask overwrites this after each request with the server's granted days,
        // including 0.
        return getInt(keyInviterBonusDays, 0);
    }

    public void setInvitedBonusDays(int n) {
        putInt(keyInvitedBonusDays, n);
    }

    public int getInvitedBonusDays() {
        // InviteeBonusTask treats 0 (the default) as no bonus granted yet, and any other value
        // stops it from asking again.
        return getInt(keyInvitedBonusDays, 0);
    }

    public void setConnVpnErrorClearTime(long time) {
        putLong(keyConnVpnErrorClearTime, time);
    }

    public long getConnVpnErrorClearTime() {
        // Returns -1 until a clear time is first stored.
        return getLong(keyConnVpnErrorClearTime);
    }

    public void setConnVpnErrorToday(int n) {
        // Overwrites the value outright; no date check is made here.
        putInt(keyConnVpnErrorToday, n);
    }

    public int getConnVpnErrorToday() {
        return getInt(keyConnVpnErrorToday, 0);
    }

    public void setConnVpnErrorCount(int n) {
        putInt(keyConnVpnErrorCount, n);
    }

    public int getConnVpnErrorCount() {
        return getInt(keyConnVpnErrorCount, 0);
    }

    public int getConnVpnErrorCountOr(int defValue) {
        // Same key as getConnVpnErrorCount, with the caller's default used while it is unset.
        return getInt(keyConnVpnErrorCount, defValue);
    }

    public int getConnectedCount() {
        return getInt(keyConnectedCount, 0);
    }

    /**
     * Stores the value given and does not increment it, so callers must read, add and write back.
     */
    public void setConnectedCount(int n) {
        putInt(keyConnectedCount, n);
    }

    public int getTimeoutChange() {
        return getInt(keyTimeoutChange, 0);
    }

    public void setTimeoutChange(int n) {
        putInt(keyTimeoutChange, n);
    }

    public int getTimeoutFeedback() {
        return getInt(keyTimeoutFeedback, 0);
    }

    public void setTimeoutFeedback(int n) {
        putInt(keyTimeoutFeedback, n);
    }

    public long getTrafficUpdateTimestamp() {
        // Timestamps and traffic counters default to 0 when absent, not -1.
        return getLongOr(keyTrafficUpdateTimestamp, 0);
    }

    public void setTrafficUpdateTimestamp(long timestamp) {
        putLong(keyTrafficUpdateTimestamp, timestamp);
    }

    public long getTrafficEarnedToday() {
        return getLongOr(keyTrafficEarnedToday, 0);
    }

    public void setTrafficEarnedToday(long traffic) {
        putLong(keyTrafficEarnedToday, traffic);
    }

    public long getTrafficUsedToday() {
        return getLongOr(keyTrafficUsedToday, 0);
    }

    public void setTrafficUsedToday(long traffic) {
        putLong(keyTrafficUsedToday, traffic);
    }

    public long getTrafficUsedCurrent() {
        // Plain get and set. Nothing in this class resets the daily values, so any rollover at a
        // new day is up to the callers.
        return getLongOr(keyTrafficUsedCurrent, 0);
    }

    public void setTrafficUsedCurrent(long traffic) {
        putLong(keyTrafficUsedCurrent, traffic);
    }

    public boolean isVipGuideShow() {
        return getBoolean(keyVipGuideShow);
    }

    public void setVipGuideShow(boolean showed) {
        putBoolean(keyVipGuideShow, showed);
    }

    public void setScanFragmentShowed(boolean b) {
        putBoolean(keyScanFragmentShowed, b);
    }

    public boolean isScanFragmentShowed() {
        return getBoolean(keyScanFragmentShowed);
    }

}
