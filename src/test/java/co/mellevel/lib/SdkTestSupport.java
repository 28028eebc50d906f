package co.mellevel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.util.ActionNames;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ConfigManager;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import com.velvovia.vpn.diagnose.TaskExecutor;
import com.velvovia.vpn.support.PreferenceStore;

import standin.ServiceHost;
import standin.ShadowVpnServiceBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts every test on a fresh SDK: the singletons and caches of the last test cleared, the
 * gateways pointed at the stand-ins on this machine.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ServiceHost host;

    /**
     * Stops a VPN the last test left, waits for the background work (the application's own start
     * included), then clears the SDK's static state and the app's files: a fresh install.
     */
    public static void reset() throws Exception {
        // Stopped before anything below is cleared.
        OpenVpnService.stopVpnService();
        host = new ServiceHost(app());
        // No tunnel counts as established until a test's service builds one.
        ShadowVpnServiceBuilder.established = null;
        // The user has consented to the VPN.
        ShadowVpnService.setPrepareResult(null);
        // Waited out before files and statics are cleared, so no running thread writes them back
        // afterwards.
        awaitBackground();
        delete(app().getFilesDir());
        delete(app().getCacheDir());
        setStatic(PreferenceStore.class, "instance", null);
        setStatic(BillingAgent.class, "instance", null);
        setStatic(VpnManager.class, "instance", null);
        setStatic(OpenVpnService.class, "instance", null);
        setStatic(OpenVpnService.class, "connected", false);
        setStatic(VpnActivateReceiver.class, "receiver", null);
        setStatic(VpnNetworkChangedReceiver.class, "receiver", null);
        ((Collection<?>) getStatic(VpnActivateReceiver.class, "listeners")).clear();
        ((Collection<?>) getStatic(VpnNetworkChangedReceiver.class, "listeners")).clear();
        // Resets every public static of ServerCache: booleans to false, all else to null. A field
        // of another primitive type would make set throw.
        for (Field field : ServerCache.class.getFields()) {
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // Replaces the null set just above with an empty list.
        ServerCache.visibleServers = new ArrayList<>();
        ((Map<?, ?>) getStatic(AdManager.class, "placementCache")).clear();
        // Run after the clears, so they start from the fresh install's state.
        ConfigManager.init(app());
        ActionNames.init(app());
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory. Children go before their parent, since a
        // non-empty directory can't be deleted; dir itself stays.
        for (File file : files == null ? new File[0] : files) {
            delete(file);
            file.delete();
        }
    }

    /**
     * The VpnManager, made while offline so that it starts no activation or fetch of its own;
     * the network is back when it returns.
     */
    public static VpnManager offlineManager() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the manager has nothing to start while it is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        VpnManager manager = VpnManager.getInstance(app());
        // Finished before the network is restored, so nothing started during creation sees it.
        awaitBackground();
        shadowOf(cm).setActiveNetworkInfo(network);
        return manager;
    }

    /**
     * Waits until no activation or server-list thread and no pool task runs, then clears their
     * running marks, which a thread cut short by the end of its test leaves set.
     */
    public static void awaitBackground() throws Exception {
        // The executor field of TaskExecutor's instance, read by reflection.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) getStatic(TaskExecutor.class, "instance", "executor");
        // the pool's counts are approximate while a task moves from queue to thread, so idle has
        // to be seen several times in a row
        final int[] idleChecks = {0};
        await(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                idle &= !(thread instanceof ActivateThread || thread instanceof ServerListFetcher);
            }
            // Any busy check resets the count, so idle must be seen five times in a row, each
            // check at least 10 ms apart.
            idleChecks[0] = idle ? idleChecks[0] + 1 : 0;
            return idleChecks[0] >= 5;
        }, 30000);
        // Cleared only after the wait, so no live thread sets them again.
        setStatic(ActivateThread.class, "running", false);
        setStatic(ServerListFetcher.class, "running", false);
    }

    /** Points the manifest's api_gateways at these base URLs, in order. */
    public static void gateways(String... urls) {
        // gateways("a", "b") stores "a,b"; ApiUrls.init runs again so the new list takes effect.
        metaData().putString("api_gateways", String.join(",", urls));
        ApiUrls.init(app());
    }

    public static Bundle metaData() {
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData;
    }

    public static ServiceHost host() {
        return host;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, and the started services until
     * condition holds; fails after timeoutMillis.
     */
    public static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long start = System.nanoTime();
        long last = start;
        while (!condition.call()) {
            // The timeout is checked before each wait, so the condition is called at least once.
            if (System.nanoTime() - start > timeoutMillis * 1000000L) throw new AssertionError("timed out");
            Thread.sleep(10);
            // the clock moves by the real time that passed, however slow the machine
            long now = System.nanoTime();
            // A 10 ms sleep that took 40 ms moves the looper clock 40 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            host.serve();
        }
        // After success the looper is drained and the services served once more, so follow-on work
        // of the last step has run.
        shadowOf(Looper.getMainLooper()).idle();
        host.serve();
    }

    /** Collects the intents broadcast on action from now on. */
    public static List<Intent> record(Context context, String action) {
        final List<Intent> intents = new ArrayList<>();
        // Never unregistered, so it keeps recording until the context goes.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    public static List<Integer> steps(List<Intent> intents) {
        List<Integer> steps = new ArrayList<>();
        // Reads a copy, so an intent added meanwhile can't break the iteration.
        for (Intent intent : new ArrayList<>(intents)) {
            // Intents without a "step" extra are skipped rather than counted as 0.
            if (intent.hasExtra("step")) steps.add(intent.getIntExtra("step", 0));
        }
        return steps;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access is opened on every lookup.
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static Object getStatic(Class<?> type, String name, String member) throws Exception {
        // For a member of a static object, e.g. TaskExecutor's instance and its executor.
        Object owner = getStatic(type, name);
        return field(owner.getClass(), member).get(owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
