/*
 * Times a connection from a given start timestamp and, when run, posts a connection record for one
 * port of a server through the shared JSON client. Each constructor measures the elapsed
 * milliseconds. When asked to check them, it keeps the server only if the duration is between zero
 * and one minute, so a rejected task does nothing when run. run builds the record from the API's
 * connect parameters, adds the optional MTU and the elapsed time, and posts it; every failure is
 * logged and swallowed.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.format.DateUtils;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.util.ApiUrls.ApiUrlType;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.ConnectionInfo;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.stat.json.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnRecordTask implements Runnable {

    private long connTime;
    private Context context;
    private Server server;
    private int portIndex;
    /**
     * -1 means no MTU was given. The constructor without an mtu argument keeps it, and the record
     * then has no "mtu" key.
     */
    private int mtu = -1;

    /**
     * server, portIndex and mtu are set only after the check, so an early return leaves server
     * null. Example: a start 90 seconds ago with checkElapsed true gives connTime 90000, which is
     * above 60000, so the task reports nothing.
     */
    public ConnRecordTask(Context context, long origTimestamp, Server server, int portIndex, int mtu, boolean checkElapsed) {
        this.context = context;
        if (checkElapsed) {
            connTime = System.currentTimeMillis() - origTimestamp;
            // Implausible durations leave the task without a server, so nothing is reported
            if (connTime < 0 || connTime > DateUtils.MINUTE_IN_MILLIS) {
                return;
            }
        } else {
            // Without the check any value is kept, including a negative one from a future
            // timestamp.
            connTime = System.currentTimeMillis() - origTimestamp;
        }
        this.server = server;
        this.portIndex = portIndex;
        this.mtu = mtu;
    }

    public ConnRecordTask(Context context, long origTimestamp, Server server, int portIndex, boolean checkElapsed) {
        this.context = context;
        if (checkElapsed) {
            connTime = System.currentTimeMillis() - origTimestamp;
            // Implausible durations leave the task without a server, so nothing is reported
            if (connTime < 0 || connTime > DateUtils.MINUTE_IN_MILLIS) {
                return;
            }
        } else {
            connTime = System.currentTimeMillis() - origTimestamp;
        }
        this.server = server;
        this.portIndex = portIndex;
    }

    @Override
    public void run() {
        reportConnRecord();
    }

    private boolean reportConnRecord() {

        // The port index must fall inside the server's port list; with 3 ports only 0 to 2 pass.
        if (ServerCache.user == null || server == null || portIndex < 0 || portIndex >= server.getPorts().size()) {
            return false;
        }

        boolean success = false;
        try {
            String connRecordUrl = ApiUrls.getUrl(ApiUrlType.CONN_RECORD);
            JSONObject connParams = buildRecord(ServerCache.user, portIndex);
            // The response body is not read. Any exception from the URL lookup, the record build
            // or the post ends up in the catch below.
            JsonHttpClient.getInstance().post(connRecordUrl, connParams);

            success = true;
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return success;
    }

    private JSONObject buildRecord(ConnectionInfo connectionInfo, int portIndex) {
        JSONObject params;
        try {
            params = ApiFactory.create().buildConnectParams(context, connectionInfo, server, portIndex);
            // A null from the factory is returned as is, and JsonHttpClient.post then sends an
            // empty object in its place.
            if (params != null) {
                if (mtu != -1) {
                    params.put("mtu", mtu);
                }

                params.put("conn_time", connTime);
            }
        } catch (ApiException e) {
            // On either failure any partly filled params are dropped and an empty object is posted
            // instead.
            CrashLogger.logException(e);
            params = new JSONObject();
        } catch (JSONException e) {
            CrashLogger.logException(e);
            params = new JSONObject();
        }
        return params;
    }


}
