package com.velvovia.vpn.app;

import android.app.Application;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.stat.config.RemoteConfigManager;
import co.mellevel.lib.vip.common.VipAnalytics;

import com.velvovia.vpn.invite.InviteeBonusTask;
import com.velvovia.vpn.invite.InviterBonusTask;

/**
 * The application: sets the SDK up (remote config, VIP analytics, the VPN manager, which
 * activates and fetches the servers) and claims the invite bonuses of an activated user.
 */
public class AppContext extends Application {

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance() is not null for anything the calls below start.
        instance = this;
        RemoteConfigManager.initialize(this, 0);
        VipAnalytics.init(this, 0);
        VpnManager.getInstance(this);
        // Started after the VpnManager, which activates the user whose bonuses these claim.
        new InviteeBonusTask().start();
        new InviterBonusTask().start();
    }
}
