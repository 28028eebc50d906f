/*
 * Runs a network diagnosis, gathers the findings into one JSON report, and posts that report to a
 * configured URL once. resolveDomain(), collectPingReport() and testServerPorts() each run on the
 * shared thread pool; the last two write into the report, and resolveDomain() leaves its answer in
 * a field that sendReport() copies. collectNormalServers() adds results from the cached servers on
 * the caller's thread. For the speed test, start() launches parallel downloads and records a
 * received-byte baseline, then startSpeedSampling() samples device-wide received bytes every 500
 * ms on a timer. After 20 samples the sampler stops everything, adds the averaged speed and calls
 * sendReport(), so start() must come first and the report holds only what the checks added before
 * the posting thread ran.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.net.PingWorker;
import com.velvovia.vpn.support.RemoteConfig;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiagnoseManager {

    private static final String GE_HOST = "";
    /**
     * Static, so it is shared by every instance: start() replaces it and cancelDownloadTasks()
     * sets it to null for all of them.
     */
    private static Timer timer;
    public SpeedCallback listener;
    /**
     * These public flags are set by callers and copied into the report only when the sendReport()
     * thread runs, so changes made before then still reach it.
     */
    public boolean isVpnServiceAvailable = true;
    public boolean isApiServerAvailable = true;
    public boolean isNormalServerAvailable = true;
    public boolean isAllowVpnAuth = false;
    /**
     * Written from a pool thread by resolveDomain(); it stays "unknown" unless that lookup
     * succeeds.
     */
    public String domainParseResult = "unknown";
    private Context context;
    /**
     * Each testServerPorts() call replaces its host and port list, and the probe results are then
     * read back from it.
     */
    private Server serverInfo = new Server();
    /**
     * Shared report body, filled by pool threads and by the timer thread, and posted by
     * sendReport().
     */
    private JSONObject reportJson = new JSONObject();
    /**
     * Makes sendReport() post at most once per instance; nothing clears it.
     */
    private boolean reportSent = false;
    /**
     * Uses its own lock because start() adds tasks on the caller's thread while cancellation
     * iterates on a pool thread.
     */
    private final List<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Baseline for the next speed sample: the time in ms and the device-wide received byte count
     * at the previous sample.
     */
    private long lastSampleTime;
    private long lastRxBytes;
    /**
     * Stops startSpeedSampling() from scheduling a second sampler until start() clears it.
     */
    private AtomicBoolean sampling = new AtomicBoolean();
    private int sampleCount = 0;
    /**
     * Three TCP and six UDP ports, probed against the test server in testServerPorts().
     */
    static int[] tcpPorts = new int[]{66, 31195, 61198};
    static int[] udpPorts = new int[]{21, 25, 109, 2153, 21194, 51196};

    /**
     * Holds the bytes-per-second rate of each timer sample; they are averaged after the 20th.
     */
    private List<Float> speedSamples = new ArrayList<>();

    /**
     * The remote setting "diagnose_config": test_server, download_urls and report_url, each
     * defaulting to the values written below.
     */
    private final JSONObject setting;

    /**
     * A missing setting becomes an empty object, so every lookup falls back to its default.
     */
    public DiagnoseManager(Context context) {
        this.context = context;
        JSONObject config = RemoteConfig.getJson(context, "diagnose_config");
        setting = config == null ? new JSONObject() : config;
    }

    /**
     * Returns entry index of download_urls, or defaultUrl when the array is missing or shorter
     * than index + 1.
     */
    private String downloadUrl(int index, String defaultUrl) {
        JSONArray urls = setting.optJSONArray("download_urls");
        return urls == null ? defaultUrl : urls.optString(index, defaultUrl);
    }

    /**
     * Resolves GE_HOST on a pool thread and keeps the address text; any exception, including a
     * failed lookup, leaves "unknown".
     */
    public void resolveDomain() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName(GE_HOST);
                    domainParseResult = address.getHostAddress();
                } catch (Exception e) {
                    domainParseResult = "unknown";
                }
            }
        });
    }

    /**
     * Runs the shell ping check on a pool thread and stores one entry per parsed host. The key is
     * added only when at least one block was parsed, and any exception drops the whole result.
     */
    public void collectPingReport() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PingDiagnoser diagnoser = new PingDiagnoser();
                    List<PingResult> list = diagnoser.measurePing();
                    JSONArray array = new JSONArray();
                    for (PingResult result : list) {
                        JSONObject obj = new JSONObject();
                        obj.put("domain", result.domain);
                        obj.put("latency", result.latency);
                        obj.put("packet_loss", result.packetLoss);
                        array.put(obj);
                    }

                    if (array.length() != 0) {
                        reportJson.put("umeng", array);
                    }
                } catch (Exception e) {
                    //no impl
                }
            }
        });
    }

    /**
     * Probes the test server from the setting, or the literal default, on all nine ports and
     * records each port's success and delay, split by protocol.
     */
    public void testServerPorts() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // PingWorker runs synchronously on this pool thread, so the port results read
                // below are whatever it has recorded by the time ping() returns.
                String host = setting.optString("test_server", "203.0.113.10");
                serverInfo.host = host;
                List<Port> list = new ArrayList<>();
                for (int port : tcpPorts) {
                    list.add(new KeyedPort("1BEY7QB0E68SC7IN", 1380, host, "tcp", port));
                }

                for (int port : udpPorts) {
                    list.add(new KeyedPort("1BEY7QB0E68SC7IN", 1380, host, "udp", port));
                }

                // Ports must be on serverInfo before the worker is given the server, because the
                // results are read back through serverInfo.getPorts().
                serverInfo.setPorts(list);

                PingWorker worker = new PingWorker();
                worker.setServer(serverInfo);
                worker.ping();

                try {
                    JSONArray testTcpPorts = new JSONArray();
                    JSONArray testUdpPorts = new JSONArray();
                    for (Port port : serverInfo.getPorts()) {
                        JSONObject js = new JSONObject();
                        js.put("port", port.port);
                        js.put("success", port.success);
                        js.put("delay", port.delay);
                        // Any protocol string without "tcp" goes to the UDP list.
                        if (port.proto.contains("tcp")) {
                            testTcpPorts.put(js);
                        } else {
                            testUdpPorts.put(js);
                        }
                    }

                    JSONObject js = new JSONObject();
                    js.put("test_tcp_port", testTcpPorts);
                    js.put("test_udp_port", testUdpPorts);

                    reportJson.put("test_server", js);
                } catch (Exception e) {
                    //no impl
                }

            }
        });
    }

    /**
     * Reads the delay stored on each cached server.
     */
    public void collectNormalServers() {
        try {
            List<Server> normalServer = ServerCache.normalServers;
            JSONArray success = new JSONArray();
            JSONArray error = new JSONArray();
            for (Server s : normalServer) {
                // A positive delay counts as success and a negative one as error. Servers
                // with delay 0 or no host are left out of both lists.
                if (s.delay > 0 && !TextUtils.isEmpty(s.host)) {
                    JSONObject js = new JSONObject();
                    js.put("host", s.host);
                    js.put("is_vip_server", s.isVip);
                    success.put(js);
                } else if (s.delay < 0 && !TextUtils.isEmpty(s.host)) {
                    JSONObject js = new JSONObject();
                    js.put("host", s.host);
                    js.put("is_vip_server", s.isVip);
                    error.put(js);
                }
            }

            // Empty lists are left out of the report rather than sent as empty arrays.
            if (success.length() > 0) {
                reportJson.put("normal_server_success", success);
            }

            if (error.length() > 0) {
                reportJson.put("normal_server_error", error);
            }

        } catch (Exception e) {
            //no impl
        }
    }

    /**
     * Starts two tasks per URL, six downloads in all, each given the same listener. Sampling
     * begins only when startSpeedSampling() is called, and it needs the timer created here.
     */
    public void start(SpeedCallback listener) {
        this.listener = listener;
        timer = new Timer();
        // Re-arms startSpeedSampling() for this run.
        sampling.set(false);
        for (int i = 0; i < 2; i++) {
            DownloadTask t0 = new DownloadTask(downloadUrl(0, "http://speedtest.fremont.linode.com/100MB-fremont.bin"), listener);
            DownloadTask t1 = new DownloadTask(downloadUrl(1, "http://down.netspeedtestmaster.com/100mb.dat"), listener);
            DownloadTask t2 = new DownloadTask(downloadUrl(2, "http://cachefly.cachefly.net/100mb.test"), listener);

            synchronized (downloadTasks) {
                downloadTasks.add(t0);
                downloadTasks.add(t1);
                downloadTasks.add(t2);
            }

            TaskExecutor.getInstance().execute(t0);
            TaskExecutor.getInstance().execute(t1);
            TaskExecutor.getInstance().execute(t2);
        }

        // Taken after the downloads are queued, so the first sample covers every byte received
        // from this point on.
        lastSampleTime = System.currentTimeMillis();
        lastRxBytes = TrafficStats.getTotalRxBytes();
    }


    /**
     * Stops the timer at once and cancels every task on a pool thread. Tasks stay in the list, so
     * a later start() adds to it and a later cancel reaches the old tasks again.
     */
    public void cancelDownloadTasks() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (downloadTasks) {
                    for (DownloadTask task : downloadTasks) {
                        task.cancel();
                    }
                }
            }
        });
    }

    /**
     * Also called from the sampler when it takes its 20th sample.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        cancelDownloadTasks();
    }

    /**
     * Schedules a sample every 500 ms after a first 500 ms delay. The flag makes repeat calls do
     * nothing until start() runs again.
     */
    public void startSpeedSampling() {
        if (!sampling.get()) {
            sampling.set(true);
            timer.schedule(new SpeedSampleTask(), 500, 500);
        }
    }

    /**
     * Posts on a pool thread, so the report holds whatever the asynchronous collectors added
     * before that thread runs. The fixed fields are filled just before posting. A failure is
     * ignored and, since reportSent is already set, never retried.
     */
    public void sendReport() {
        if (!reportSent) {
            reportSent = true;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        reportJson.put("domain_parse", domainParseResult);
                        reportJson.put("is_vpn_service_available", isVpnServiceAvailable);
                        reportJson.put("is_api_server_available", isApiServerAvailable);
                        reportJson.put("is_normal_server_available", isNormalServerAvailable);
                        reportJson.put("is_allow_vpn_auth", isAllowVpnAuth);
                        reportJson.put("version", AccountHelper.getVersionName(context));
                        reportJson.put("country", AccountHelper.getCountry(context));
                        reportJson.put("email", AccountHelper.getEmail(context));
                        reportJson.put("is_vip_user", ServerCache.isVip());
                        reportJson.put("app_name", context.getPackageName());
                        JsonHttpClient.getInstance().post(setting.optString("report_url", ""), reportJson);
                    } catch (Exception ignored) {

                    }

                }
            });
        }
    }

    /**
     * Turns a bytes-per-second rate into whole kB/s text with US digits: 1234567 becomes 1234.567
     * and is formatted as "1235". Zero or a negative rate gives "0".
     */
    private Map<String, String> formatSpeed(int rate) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("#0");

        Map<String, String> dataMap = new HashMap<>();
        double rateInKbps;
        if (rate <= 0) {
            dataMap.put("data", "0");
            dataMap.put("unit", "kB/s");
        } else {
            rateInKbps = rate / 1000.0;
            dataMap.put("data", decimalFormat.format(rateInKbps));
            dataMap.put("unit", "kB/s");
        }

        return dataMap;
    }

    /**
     * Clears the sampler's counters and samples for a new run; it leaves reportSent, the sampling
     * flag and lastSampleTime as they are.
     */
    public void reset() {
        lastRxBytes = 0;
        sampleCount = 0;
        speedSamples.clear();
    }

    /**
     * Runs on the timer thread every 500 ms, turning the byte delta since the previous run into a
     * rate, and ends the test on the 20th run.
     */
    class SpeedSampleTask extends TimerTask {
        @Override
        public void run() {
            sampleCount++;
            long currentRxBytes = TrafficStats.getTotalRxBytes();
            long period = System.currentTimeMillis() - lastSampleTime;
            // A zero interval is replaced by the nominal 500 ms so the division below never
            // divides by zero.
            if (period == 0) {
                period = 500;
            }
            // The division is done in long before conversion: 600000 bytes over 500 ms gives
            // 1200000 bytes per second.
            float rxRate = (currentRxBytes - lastRxBytes) * 1000 / period;
            lastRxBytes = currentRxBytes;
            lastSampleTime = System.currentTimeMillis();

            speedSamples.add(rxRate);

            if (listener != null) {
                // The progress fraction comes first: the 5th sample reports 0.25 and the 20th
                // reports 1.0.
                listener.onSpeedUpdate(sampleCount / 20.0f, rxRate);
            }

            if (sampleCount == 20) {
                // Cancelling the timer from inside this task lets the current run finish, and no
                // further runs start.
                stop();
                float speed = SpeedAverager.averageWithoutOutliers(speedSamples);
                // The float average is truncated to int before formatting.
                Map<String, String> formatSpeed = formatSpeed((int) speed);
                try {
                    reportJson.put("vpn_speed", formatSpeed.get("data") + " " + formatSpeed.get("unit"));
                } catch (Exception e) {

                }
                sendReport();

                if (listener != null) {
                    // The listener gets the unformatted bytes-per-second average, recomputed from
                    // the same samples.
                    listener.onSpeedResult(SpeedAverager.averageWithoutOutliers(speedSamples));
                }
            }
        }
    }


}
