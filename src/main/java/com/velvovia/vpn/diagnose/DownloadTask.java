package com.velvovia.vpn.diagnose;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url and throws the bytes away until the end or cancel(); DiagnoseManager measures
 * the traffic it makes and tells the SpeedCallback.
 */
public class DownloadTask implements Runnable {

    private final String url;
    /**
     * volatile so the read loop sees a cancel() made on another thread.
     */
    private volatile boolean cancelled;

    public DownloadTask(String url, SpeedCallback listener) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 5 s to connect and 5 s per read, so a dead server ends the task instead of blocking
            // it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream()) {
                // Cancel takes effect between reads: after at most one more 16 KB read or one 5 s
                // read timeout.
                while (!cancelled && in.read(buffer) != -1) {
                    // the bytes only need to arrive
                }
            }
        } catch (Exception e) {
            // a failed download just adds no traffic
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
