/*
 * Runs a native VPN executable as a child process on its own thread, passing it a client config
 * file from the cache directory, and reports start, error and stop through ClientListener. run
 * drains the child's merged output until end of stream, logging lines only in debug mode.
 * stopClient, called from another thread, destroys the process, which ends that loop.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

class OpenVpnClientThread extends Thread {

    private Context context;
    /**
     * Volatile because run sets it while stopClient reads and clears it from another thread.
     */
    private volatile Process process;
    private ClientListener listener;

    public OpenVpnClientThread(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setClientListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStart();
        }

        // onStart has already fired, so a missing config gives onStart then onError, with no
        // onStop.
        String confPath = context.getCacheDir().getAbsolutePath() + File.separator + OpenVpnService.CLIENT_CONFIG_FILE;
        if (!new File(confPath).exists()) {
            if (listener != null) {
                listener.onError("Failed to open client config file, thread abort");
            }
            return;
        }

        try {
            // The parent of the files directory is the app data directory; getVpnLibraryName
            // starts with a slash to join onto libPath.
            String libPath = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
            String executable = libPath + getVpnLibraryName();

            ProcessBuilder processBuilder = new ProcessBuilder(executable, confPath);
            if (OpenVpnService.isDebug()) {
                Log.v("openvpn", "cmd:" + executable + " " + confPath + ", libs:" + libPath);
            }

            // Appends to any existing search path so the executable finds its shared libraries in
            // libPath.
            String path = processBuilder.environment().get("LD_LIBRARY_PATH");
            if (path == null) {
                path = libPath;
            } else {
                path = path + ":" + libPath;
            }
            processBuilder.environment().put("LD_LIBRARY_PATH", path);
            // Merging stderr into stdout lets one reader drain both, so the child does not block
            // on a full pipe.
            processBuilder.redirectErrorStream(true);

            process = processBuilder.start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    if (OpenVpnService.isDebug()) {
                        Log.v("Console", line);
                    }
                    continue;
                }
                break;
            }
            reader.close();
            if (listener != null) {
                listener.onStop();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    public void stopClient() {
        try {
            if (process != null) {
                process.destroy();
                // Clearing the field makes a second call do nothing.
                process = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private String getVpnLibraryName() {
        // API 16 and above runs libvpn5.so; older devices run libvpn4.so.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "/libvpn5.so" : "/libvpn4.so";
    }

    public interface ClientListener {
        void onStart();

        void onError(String reason);

        void onStop();
    }
}
