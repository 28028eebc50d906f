/*
 * Runs the VPN service in two modes. A normal start builds a VpnService.Builder, which may exclude
 * apps named in a remote shunt config, and hands it to a management thread. Status codes from that
 * thread drive broadcasts, the notification and the start of a client thread. A block-mode start
 * instead sets up a tunnel that catches all IPv4 traffic and has a background reader throw its
 * packets away. Static fields hold the single live instance and settings shared with callers, and
 * stopVpn is the one teardown path. That path is reached from explicit stops, status 0, client
 * failure, revocation, a delayed stop after the network is lost, and an app-install reconnect.
 */
package co.mellevel.lib.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.api.VpnNotifier;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ByteCountManager;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.net.JsonHttpClient;
import com.velvovia.vpn.diagnose.TaskExecutor;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 为实现VPN功能需要继承自VpnService,该类代表一个VPN Service,它负责检索一个VPN
 * 连接需要的配置信息并启动VPN.
 */

public class OpenVpnService extends VpnService implements ByteCountManager.ByteCountListener {
    public static final String TAG = "openvpn";
    public static final String CLIENT_CONFIG_FILE = "client.conf";
    /**
     * The same id is used to post the stopped notification in stopVpn and to cancel it in
     * removeStoppedNotification.
     */
    public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;

    //判断debug模式并且是否断开网络之后
    private static boolean debugEnabled = false;
    /**
     * Defaults to 300000 ms, which is five minutes. A value of zero or less turns off the delayed
     * stop that networkChangedListener schedules.
     */
    private static long stopTimeAfterNetworkLostMillis = 5 * 60 * 1000;

    /**
     * Static, so it is shared by every caller. onStatus sets it to true only for status 8, and
     * stopVpn sets it back to false.
     */
    private static boolean connected = false;
    private static PendingIntent configIntent;
    private static Notification stoppedNotification;
    /**
     * Set in onCreate and never cleared here. That is why the static helpers check both this field
     * and managementThread or connected.
     */
    private static OpenVpnService instance;

    private OpenVpnManagementThread managementThread;
    private OpenVpnClientThread clientThread;
    private VpnNotifier notificationHelper;
    private Handler handler;

    /**
     * Volatile because the tunnel reader runs on a TaskExecutor thread and checks this flag, while
     * stopVpn and onStartCommand write it on the main thread.
     */
    private volatile boolean blockMode;
    private LocalBinder localBinder;
    private boolean shuntTraffic = false;
    /**
     * True only while a stop scheduled by network loss is pending. The delayed runnable then logs
     * the no_network event, and any other caller of that runnable clears this flag first.
     */
    private boolean stopPending = false;
    private AppEventReceiver appEventReceiver;

    public boolean isShuntTraffic() {
        return shuntTraffic;
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {

        //每次检测到网络流量变化的时候，会调用该方法更新通知
        if (connected && ConfigManager.getInstance().isNotificationEnabled(true)) {//判断通知权限是否开启
            // The positional arguments put each rate before its total. The deltas are halved
            // before they get the per-second label, so diffIn = 2048 is shown as the rate for 1024
            // bytes.
            String info = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s",
                    VpnNotifier.formatTraffic(in, false), VpnNotifier.formatTraffic(diffIn / 2, true),
                    VpnNotifier.formatTraffic(out, false), VpnNotifier.formatTraffic(diffOut / 2, true));
            // 8: 已连接状态
            notificationHelper.showNotification(OpenVpnService.this, info, null, 8);
        }
    }

    private synchronized static void setInstance(OpenVpnService service) {
        instance = service;
    }

    /**
     * 获取OpenVpnService实列
     * @return OpenVpnSevice
     */
    public static OpenVpnService getInstance() {
        return instance;
    }

    /**
     * Synchronized on the class, like the other static setters. The result is false until the
     * management thread has reported status 8.
     */
    public synchronized static boolean isConnected() {
        return instance != null && connected;
    }

    /**
     * 判断安卓设备是否有VPN通道处于connected状态
     * @return 是否处于connected状态
     */
    public synchronized static boolean isAnyVpnConnected(Context context) {
        boolean vpnConnected = false;
        // Below Lollipop this always returns false and never queries ConnectivityManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (info != null && info.isConnectedOrConnecting()) {
                vpnConnected = true;
            }
        }
        return vpnConnected;
    }

    public synchronized static boolean isRunning() {
        // A block-mode service has no management thread, so this reports false while only the
        // blocking tunnel is up.
        return instance != null && instance.managementThread != null;
    }

    public static int getVpnStatus() {
        // Returns 0 when nothing is running. That is the same code that onStatus treats as
        // disconnected.
        return instance != null && instance.managementThread != null
                ? instance.managementThread.getStatus() : 0;
    }

    /**
     * Protecting a socket keeps its traffic outside the tunnel. Each overload returns false when
     * no service instance exists or when the call throws.
     */
    public synchronized static boolean protectSocket(int socket) {//保护传入的socket
        try {
            if (instance != null) {
                return instance.protect(socket);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * 保护传入的DatagramSocket
     * @param datagramSocket
     * @return boolean 是否保护成功
     */
    public synchronized static boolean protectSocket(DatagramSocket datagramSocket) {
        try {
            if (instance != null) {
                return instance.protect(datagramSocket);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * 保护传入的Socket对象（Socket代表一个TCP连接）
     * @param socket
     * @return 是否保护成功
     */
    public synchronized static boolean protectSocket(Socket socket) {
        try {
            if (instance != null) {
                return instance.protect(socket);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * 绑定VPN服务
     * @param context 上下文
     * @param connection ServiceConnection
     * @param createNew boolean
     */
    public static void bindVpnService(Context context, ServiceConnection connection, boolean createNew) {
        Intent intent = new Intent(context, OpenVpnService.class);

        // Bind flags are 0, without BIND_AUTO_CREATE, so binding only attaches to a service that
        // is already running. Passing createNew starts the service first.
        if (createNew) {
            context.startService(intent);
        }

        if (connection != null) {
            try {
                intent.setAction(ActionNames.getBindAction());
                // onBind returns LocalBinder only for this action. Any other intent gets
                // VpnService's own binder.
                context.bindService(intent, connection, 0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void startBlockMode(Context context, List<String> whiteList) {
        // Copies the list into an array. An empty list gives an empty array, not null, so in
        // establishVpn no app is excluded, not even this one.
        startBlockMode(context, whiteList.toArray(new String[whiteList.size()]));
    }

    public static void startBlockMode(Context context, String[] whiteList) {
        Intent intent = new Intent(context, OpenVpnService.class);

        // onStartCommand reads these extras. The mode value is compared without regard to case.
        intent.putExtra("mode", "block");
        intent.putExtra("whiteList", whiteList);

        context.startService(intent);
    }

    /**
     * Also stops a block-mode tunnel, because stopVpn checks blockMode first.
     */
    public synchronized static void stopVpnService() {
        if (instance != null) {
            try {
                instance.stopVpn();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public synchronized static void enableDebug(boolean isDebug) {
        debugEnabled = isDebug;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * 设置PeddingIntent
     * @param intent
     */
    public synchronized static void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    /**
     * 设置当VPN停止后的notification
     * @param notification Notification
     */
    public synchronized static void setStoppedNotification(Notification notification) {
        stoppedNotification = notification;
    }

    /**
     * 删除notification
     */
    public synchronized static void cancelStoppedNotification() {
        // Only clears the pending notification so that stopVpn will not post it. A notification
        // already posted stays until removeStoppedNotification cancels it.
        stoppedNotification = null;
    }

    public static void removeStoppedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by SERVICE_STOPPED_NOTIFICATION_ID, so it only removes what stopVpn posted under
        // that id.
        notificationManager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
    }

    /**
     * 设置网络断开后将要关闭的秒数
     * @param seconds
     */
    public synchronized static void setStopTimeAfterNetworkLost(int seconds) {
        // For example, 300 seconds gives 300000 ms, the same as the default. Zero turns off the
        // delayed stop.
        stopTimeAfterNetworkLostMillis = seconds * 1000;
    }

    /**
     * set vpn session name
     */
    public synchronized static void setVpnSessionName(String name) {
        // A null name is ignored, so the last name that was set stays in the static field of
        // OpenVpnManagementThread.
        if (name != null)
            OpenVpnManagementThread.vpnSessionName = name;
    }

    public static boolean wouldReconnected() {
        // False whenever no management thread exists, for example after stopVpn has cleared it.
        return instance != null && instance.managementThread != null ? instance.managementThread.isReconnecting() : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new VpnNotifier();
        // Registers this service as the static byte-count listener, so updateByteCount refreshes
        // the notification as traffic changes.
        ByteCountManager.setListener(this);
        setInstance(this);
        ActionNames.init(this);
        localBinder = new LocalBinder();
        handler = new Handler();
        // The network listener is registered for the life of the service. Both branches of stopVpn
        // remove it.
        VpnNetworkChangedReceiver.addListener(this, networkChangedListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();

        // A null action also falls through to the default binder.
        if (action != null && action.equals(ActionNames.getBindAction())) {
            return localBinder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Makes sure threads, receivers and the network listener are released even when the system
        // destroys the service without an explicit stop.
        stopVpn();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;

        // Block mode returns START_STICKY and the normal path START_STICKY_COMPATIBILITY. A second
        // normal start is ignored while a management thread exists.
        if (intent != null && "block".equalsIgnoreCase(intent.getStringExtra("mode"))) {
            blockMode = true;
            establishVpn(intent.getStringArrayExtra("whiteList"));
            result = START_STICKY;
        } else {
            blockMode = false;

            // A repeated normal start while a management thread exists does not touch the builder
            // or the receiver. It only returns the start mode again.
            if (managementThread == null) {
                Builder builder = new Builder();
                // configIntent only takes effect if it is set before the management thread is
                // created here.
                if (configIntent != null) {
                    builder.setConfigureIntent(configIntent);
                }

                // Excluding this app or the ad apps turns on the app receiver for install
                // reconnects.
                shuntTraffic = setShuntApps(builder, getPackageName(), shouldShunt());
                // Only an exclusion of this app or of ad apps registers the install receiver.
                // Excluding p2p apps alone leaves setShuntApps returning false.
                if (shuntTraffic) {
                    registerAppReceiver();
                }

                managementThread = new OpenVpnManagementThread(this, builder, managementListener);
                managementThread.start();
            }

            result = START_STICKY_COMPATIBILITY;
        }

        return result;
    }

    public boolean setShuntApps(Builder builder, String packageName, boolean shuntAds) {
        boolean shunted = false;
        // Below Lollipop no app can be excluded, so the method returns false and does not read the
        // remote config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONObject jsObject = RemoteConfigManager.getJsonConfig("vpn_shunt_config.json");
            if (jsObject != null) {
                // An exception thrown inside, for example when a listed package is not installed,
                // ends processing of the remaining entries. Exclusions already added stay on the
                // builder, and shunted keeps its value so far.
                try {                                     //如果为true,控制APP发送流量是否走自身VPN通道,不走则为true
                    if (jsObject.optBoolean("shunt_self")) {
                        builder.addDisallowedApplication(packageName);
                        shunted = true;
                    }
                    //true : 广告app 流量不走VPN通道
                    JSONArray ad_apps = jsObject.optJSONArray("ad_apps");
                    // Ad apps are excluded only when shouldShunt allowed it. Each one that is
                    // added sets shunted.
                    if (shuntAds && ad_apps != null && ad_apps.length() > 0) {
                        for (int i = 0; i < ad_apps.length(); i++) {
                            builder.addDisallowedApplication(ad_apps.optString(i));
                            shunted = true;
                        }
                    }
                    //不受VpnService管理的app
                    JSONArray p2p_apps = jsObject.optJSONArray("p2p_apps");
                    // p2p apps are always excluded when they are listed, but they do not set
                    // shunted.
                    if (p2p_apps != null && p2p_apps.length() > 0) {
                        for (int i = 0; i < p2p_apps.length(); i++) {
                            builder.addDisallowedApplication(p2p_apps.optString(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return shunted;
    }

    @SuppressLint("NewApi")
    boolean establishVpn(String[] whiteList) {//阻断模式：建立一个只读取并丢弃数据的VPN通道
        boolean result = false;

        // Block mode needs addDisallowedApplication, which starts at Lollipop. Older devices just
        // stop the service and return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
        } else {
            // A non-null intent means the user has not yet given VPN consent. The service cannot
            // show that prompt, so it stops.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                stopSelf();
            } else {
                Builder builder = new Builder();

                try {
                    // Whitelisted packages are excluded from the tunnel, so they keep network
                    // access. With no whitelist, only this app is excluded.
                    if (whiteList != null) {
                        for (String item : whiteList) {
                            builder.addDisallowedApplication(item);
                        }
                    } else {
                        builder.addDisallowedApplication(getPackageName());
                    }

                    builder.addAddress("172.31.254.254", 24);
                    builder.addRoute("0.0.0.0", 0);

                    ParcelFileDescriptor pfd = builder.establish();
                    // Returns right away, because the reader runs on a background thread. True
                    // means the tunnel was established and the reader was started.
                    readTunnelLoop(pfd);

                    result = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                    stopSelf();
                }
            }
        }

        return result;
    }

    void readTunnelLoop(final ParcelFileDescriptor pfd) {
        TaskExecutor.getInstance().execute(new Runnable() {//在后台线程中处理任务
            @Override
            public void run() {
                FileInputStream ins = null;
                try {
                    // Packets are read into a 4096-byte buffer and never written anywhere, which
                    // is how blocked traffic is dropped.
                    byte[] packet = new byte[4096];
                    int n;

                    ins = new FileInputStream(pfd.getFileDescriptor());

                    // blockMode is checked only after each read returns. The loop also ends at end
                    // of stream or when read throws.
                    while (blockMode) {
                        n = ins.read(packet);
                        if (n < 0) {//返回-1表示读取到了文件末尾
                            break;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (ins != null) {
                        JsonHttpClient.closeQuietly(ins);
                    }
                }

                // The descriptor is closed only after the stream is finished, so stopVpn's block
                // branch leaves closing to this thread.
                try {
                    pfd.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // stopSelf is posted to the handler made in onCreate, so the service is stopped
                // from that thread and not from the executor thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            }
        });
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug()) {
            Log.i(TAG, "Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    /**
     * In block mode this clears the flag, drops the network listener and stops the service. The
     * reader thread closes the tunnel itself. Otherwise the client is stopped before the
     * management thread, and both references are nulled so a later start creates fresh threads.
     */
    private synchronized void stopVpn() {
        if (blockMode) {
            blockMode = false;
            VpnNetworkChangedReceiver.removeListener(this, networkChangedListener);
            stopSelf();
        } else {
            connected = false;
            notificationHelper.setEnabled(connected);
            shuntTraffic = false;

            if (clientThread != null) {
                clientThread.stopClient();
                clientThread = null;
            }

            if (managementThread != null) {
                managementThread.disconnect();
                managementThread = null;
            }

            // Posted only after both threads are torn down. The field is cleared so the
            // notification is shown once per setStoppedNotification call.
            if (stoppedNotification != null) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                stoppedNotification = null;
            }
            // Unregistering the install receiver here means it is gone once the VPN stops,
            // including when AppEventReceiver itself calls stopVpn.
            VpnNetworkChangedReceiver.removeListener(this, networkChangedListener);
            unregisterAppReceiver();
            stopSelf();
        }
    }

    @Override
    public void onRevoke() {
        // stopVpn already calls stopSelf. The event is logged after teardown, with revoke as its
        // reason.
        stopVpn();
        VpnManager.getInstance().logEvent("vpn_5_unactive_disconnect", "reason", "revoke");
        stopSelf();
    }

    private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
        @Override
        public void onStatus(final int status) {
            if (debugEnabled) {
                Log.i(TAG, "Current status:" + status);
            }
            // 8: 已连接状态
            connected = (status == 8);

            // connected is updated before the broadcast, so a receiver that calls isConnected sees
            // the new state.
            Intent intent = new Intent(ActionNames.getStatusAction());//广播当前状态
            intent.putExtra("status", status);
            sendBroadcast(intent);
            if (status == 4) {//4: 启动客户端线程
                // The null check means repeated status 4 reports start only one client thread,
                // until stopVpn clears the reference.
                if (clientThread == null) {
                    clientThread = new OpenVpnClientThread(OpenVpnService.this);
                    clientThread.setClientListener(clientListener);
                    clientThread.start();
                }
            } else if (status == 0) {//0: 已断开
                // stopVpn nulls managementThread, so a later onStartCommand builds a new one.
                stopVpn();
            }

            // A failure in the notification is logged as an event and does not stop the status
            // handling above.
            try {
                notificationHelper.setEnabled(connected);
                String state = notificationHelper.getStateText(OpenVpnService.this, status);
                notificationHelper.showNotification(OpenVpnService.this, state, state, status);
            } catch (Exception e) {
                EventTracker.logEvent(getApplicationContext(), "notificationHelper showNotification error");
            }
        }

        @Override
        public void onError(int status, String message) {
            // Errors use the same status action as normal updates, with an extra error message.
            Intent intent = new Intent(ActionNames.getStatusAction());
            intent.putExtra("status", status);
            intent.putExtra("error", message);
            sendBroadcast(intent);
        }
    };

    private OpenVpnClientThread.ClientListener clientListener = new OpenVpnClientThread.ClientListener() {
        @Override
        public void onStart() {
            if (debugEnabled) {
                Log.i(TAG, "Client thread started");
            }
        }

        @Override
        public void onStop() {
            if (debugEnabled) {
                Log.i(TAG, "Client thread stopped");
            }
            // Cancels any delayed network-loss stop and clears stopPending, so the runnable posted
            // next tears down the VPN without logging a no_network event.
            handler.removeCallbacks(stopAfterNetworkLostRunnable);
            stopPending = false;
            handler.post(stopAfterNetworkLostRunnable);
        }

        @Override
        public void onError(String error) {
            if (debugEnabled) {
                Log.w(TAG, "Client thread error:" + error);
            }
            handler.removeCallbacks(stopAfterNetworkLostRunnable);
            stopPending = false;
            handler.post(stopAfterNetworkLostRunnable);
        }
    };

    private Runnable stopAfterNetworkLostRunnable = new Runnable() {
        @Override
        public void run() {
            stopVpn();
            // stopPending is true only when networkChangedListener armed this runnable. Stops
            // started by the client thread leave it false and log nothing.
            if (stopPending) {
                VpnManager.getInstance()
                        .logEvent("vpn_5_unactive_disconnect", "reason", "no_network");
                stopPending = false;
            }
        }
    };

    private Runnable installReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Reconnects to the node VpnManager holds as current, then marks the connection as an
            // install reconnect stamped with the current time.
            VpnManager vpnManager = VpnManager.getInstance();
            vpnManager.connect(vpnManager.getCurrentNode());
            vpnManager.setInstallReconnect(true);
            vpnManager.setInstallTime(System.currentTimeMillis());
        }
    };

    private VpnNetworkChangedReceiver.NetworkChangeListener networkChangedListener = new VpnNetworkChangedReceiver.NetworkChangeListener() {
        @Override
        public void onChanged(Context context) {
            if (isNetworkConnected(context)) {//网络连接情况
                // Getting the network back cancels a pending stop. The VPN keeps running without
                // any reconnect step here.
                handler.removeCallbacks(stopAfterNetworkLostRunnable);
                stopPending = false;
                if (debugEnabled) {
                    Log.i(TAG, "Network connected");
                }
            } else if (stopTimeAfterNetworkLostMillis > 0 && getVpnStatus() == 8) {
                // Only a connected VPN, status 8, is armed. A new loss event resets the timer, so
                // with the default the stop comes 300 s after the last loss report.
                handler.removeCallbacks(stopAfterNetworkLostRunnable);
                handler.postDelayed(stopAfterNetworkLostRunnable, stopTimeAfterNetworkLostMillis);
                stopPending = true;
                if (debugEnabled) {
                    Log.i(TAG, String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds", stopTimeAfterNetworkLostMillis / 1000));
                }
            }
        }
    };

    private static boolean isNetworkConnected(Context context) {//判断是否连接网络
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager or no active network counts as disconnected, which can arm the
            // delayed stop.
            if(manager == null) return false;
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null) return false;
            return networkInfo.isConnected();
        } catch (Throwable t) {
            if (debugEnabled) {
                Log.w(TAG, "Check network exception:" + t.getMessage());
            }
            // If the check throws, the network is treated as connected, so an error never
            // schedules a stop.
            return true;
        }
    }

    /**
     * 安装APP或者升级APP会通知
     */
    private class AppEventReceiver extends BroadcastReceiver {
        //Ads通知，流量不走VPN通道，自动打开安装的APP重新连接, listen to newly installed applications
        @Override
        public void onReceive(Context context, Intent intent) {
            // Install events are acted on only within 300000 ms, five minutes, of VpnManager's
            // last time value.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())
                    && (System.currentTimeMillis() - VpnManager.getInstance().getLastTime()) <= 300000) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {//安装或者升级APP
                    String app = intent.getDataString();
                    if (!TextUtils.isEmpty(app)) {
                        VpnManager.getInstance().logShuntEvent("vpn_8_shunt_install");
                        // The data string has the form package:com.example.app, so the prefix is
                        // cut off to get the package name.
                        String packageName = app.substring("package:".length());
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) {
                            // Only apps with a launch intent trigger this. The VPN stops, the app
                            // opens, and the reconnect runs 10 s later through the handler.
                            stopVpn();
                            startActivity(launchIntent);
                            //10 seconds the reconnect would be fired
                            handler.postDelayed(installReconnectRunnable, 10 * 1000);
                            VpnManager.getInstance().logEvent("vpn_6_install_reconnect_start");
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否需要要分流
     * @return boolean
     */
    private boolean shouldShunt() {
        String localCountry = AccountHelper.getCountry(this);//根据国家判断是否分流广告应用
        // The stored country decides first: CN or IR turn shunting off, and any other non-empty
        // code turns it on.
        boolean shunt = !(localCountry.equals("CN") || localCountry.equals("IR"));

        // With no country code, the first default locale decides. Chinese in CN, or any language
        // in IR, turns shunting off.
        if ("".equals(localCountry)) {
            //没有本地代码配置，第一次进入获取不到国家码时
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? LocaleList.getDefault().get(0)
                    : Locale.getDefault();
            String lang = locale.getLanguage();
            String countryCode = locale.getCountry();
            // For example, locale zh_CN or any locale with country IR gives false, while en_US
            // keeps the initial true.
            if (("zh".equalsIgnoreCase(lang) && countryCode.equalsIgnoreCase("CN")) || "IR".equalsIgnoreCase(countryCode)) {
                shunt = false;
            }
        }
        return shunt;
    }

    private void registerAppReceiver() {
        // The null check prevents a second registration on repeated starts. unregisterAppReceiver
        // clears the field so a later start can register again.
        if (appEventReceiver == null) {
            appEventReceiver = new AppEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(appEventReceiver, filter);
        }
    }

    private void unregisterAppReceiver() {
        // Safe to call when nothing was registered, which is the case whenever shuntTraffic stayed
        // false.
        if (appEventReceiver != null) {
            unregisterReceiver(appEventReceiver);
            appEventReceiver = null;
        }
    }

    /**
     * Returned only for the bind action, so a bound client in the same process gets the running
     * service object directly.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }
}
