package co.mellevel.lib.net;

import android.content.Context;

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
    private Server connInfo;
    private int index;
    private int mtu = -1;

    public ConnRecordTask(Context context, long origTimestamp, Server connInfo, int index, int mtu, boolean isElapsed) {
        this.context = context;
        if (isElapsed) {
            connTime = System.currentTimeMillis() - origTimestamp;
            // Implausible durations leave the task without a server, so nothing is reported
            if (connTime < 0 || connTime > 60 * 1000L) {
                return;
            }
        } else {
            connTime = System.currentTimeMillis() - origTimestamp;
        }
        this.connInfo = connInfo;
        this.index = index;
        this.mtu = mtu;
    }

    public ConnRecordTask(Context context, long origTimestamp, Server connInfo, int index, boolean isElapsed) {
        this.context = context;
        if (isElapsed) {
            connTime = System.currentTimeMillis() - origTimestamp;
            // Implausible durations leave the task without a server, so nothing is reported
            if (connTime < 0 || connTime > 60 * 1000L) {
                return;
            }
        } else {
            connTime = System.currentTimeMillis() - origTimestamp;
        }
        this.connInfo = connInfo;
        this.index = index;
    }

    @Override
    public void run() {
        reportConnRecord();
    }

    private boolean reportConnRecord() {

        if (ServerCache.user == null || connInfo == null || index < 0 || index >= connInfo.getPorts().size()) {
            return false;
        }

        boolean success = false;
        try {
            String connRecordFdUrl = ApiUrls.getUrl(ApiUrlType.CONN_RECORD);
            JSONObject connParams = buildRecord(ServerCache.user, index);
            JsonHttpClient.getInstance().post(connRecordFdUrl, connParams);

            success = true;
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return success;
    }

    private JSONObject buildRecord(ConnectionInfo connectionInfo, int selectedIndex) {
        JSONObject ans;
        try {
            ans = ApiFactory.create().buildConnectParams(context, connectionInfo, connInfo, selectedIndex);
            if (ans != null) {
                if (mtu != -1) {
                    ans.put("mtu", mtu);
                }

                ans.put("conn_time", connTime);
            }
        } catch (ApiException e) {
            CrashLogger.logException(e);
            ans = new JSONObject();
        } catch (JSONException e1) {
            CrashLogger.logException(e1);
            ans = new JSONObject();
        }
        return ans;
    }


}
