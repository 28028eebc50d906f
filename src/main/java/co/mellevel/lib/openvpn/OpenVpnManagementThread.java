/*
 * Runs a one-connection management server on the loopback address and drives the native OpenVPN
 * client through it, one line at a time. run() binds a free port, appends the management
 * directives to the client config, reports status 3 then 4, and blocks in accept. Once the client
 * connects, it turns on notifications, releases the hold and passes every incoming line to
 * handle(). NEED-OK requests fill the shared Builder until OPENTUN establishes the tun.
 * disconnect() may run on another thread; the monitor on this guards the socket, writer and tun.
 * However the loop ends, close() runs and status goes to 0.
 */
package co.mellevel.lib.openvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.util.ByteCountManager;
import co.mellevel.lib.util.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the OpenVPN management interface on 127.0.0.1 for the native client: it names its port
 * in client.conf, reports the client's states as status codes (3 listening, 4 start the client,
 * 5 connecting, 6 auth, 7 get config, 8 connected, 10 wait, 0 down), answers the login and the
 * tun requests (IFCONFIG, ROUTE, DNSSERVER, then OPENTUN establishes the tun through the
 * Builder), and feeds byte counts to ByteCountManager. disconnect() ends the client.
 */
class OpenVpnManagementThread extends Thread {

    interface ManagementListener {
        void onStatus(int status);

        void onError(int status, String message);
    }

    /**
     * Passed to setSession at OPENTUN; being static, a change made before OPENTUN arrives applies
     * to every instance.
     */
    static String vpnSessionName = "VPN";

    private final OpenVpnService service;
    private final VpnService.Builder builder;
    private final ManagementListener listener;

    /**
     * Written only on this thread through setStatus; volatile so getStatus() sees it from other
     * threads.
     */
    private volatile int status;
    private volatile boolean reconnecting;
    /**
     * Set by disconnect() under the monitor; run() checks it under the same monitor, so a
     * disconnect before binding keeps the port from opening. It also keeps expected socket errors
     * out of the log.
     */
    private volatile boolean stopped;
    private ServerSocket serverSocket;
    private Socket client;
    private Writer out;
    private ParcelFileDescriptor tun;
    /**
     * address, netmask and mtu hold IFCONFIG's values until OPENTUN uses them, so IFCONFIG has to
     * come first.
     */
    private String address;
    private String netmask;
    private int mtu;

    OpenVpnManagementThread(OpenVpnService service, VpnService.Builder builder, ManagementListener listener) {
        this.service = service;
        this.builder = builder;
        this.listener = listener;
    }

    public int getStatus() {
        return status;
    }

    /** The client lost its server and is trying again. */
    public boolean isReconnecting() {
        return reconnecting;
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                if (stopped) return;
                // Port 0 takes any free port, and the backlog is 1. Binding inside the monitor
                // means a disconnect() either comes first and is seen here, or finds serverSocket
                // set and closes it, which makes accept() throw.
                serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            }
            File config = new File(service.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE);
            // Append mode keeps the config already in the file. Status 4 is reported only after
            // this write, so a listener that starts the client then finds the management lines.
            try (FileWriter writer = new FileWriter(config, true)) {
                writer.write("management 127.0.0.1 " + serverSocket.getLocalPort() + "\nmanagement-client\nmanagement-hold\n");
            }
            ByteCountManager.reset();
            // A new instance starts at 0, so both 3 and 4 reach the listener.
            setStatus(3);
            setStatus(4);

            Socket socket = serverSocket.accept();
            // Publishing the writer under the monitor lets send() from disconnect() use it; before
            // this, send() writes nothing.
            synchronized (this) {
                client = socket;
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            }
            // Enables the >STATE lines, asks for >BYTECOUNT every 2 seconds, and lets the client
            // past management-hold.
            send("state on");
            send("bytecount 2");
            send("hold release");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // readLine gives null when the client closes the connection, which ends the loop and
            // goes to finally.
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            if (!stopped) Log.w(OpenVpnService.TAG, "management: " + e.getMessage());
        } finally {
            close();
            setStatus(0);
        }
    }

    private void handle(String line) throws IOException {
        if (line.startsWith(">STATE:")) {
            // For ">STATE:123,CONNECTED,SUCCESS" the fields are 123, CONNECTED, SUCCESS, so
            // fields[1] is the state name. A line without it gives "", which onState ignores.
            String[] fields = line.substring(7).split(",", -1);
            onState(fields.length > 1 ? fields[1] : "");
        } else if (line.startsWith(">BYTECOUNT:")) {
            // ">BYTECOUNT:1024,2048" gives 1024 in and 2048 out.
            String[] counts = line.substring(11).split(",");
            ByteCountManager.update(service, Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
        } else if (line.startsWith(">HOLD:")) {
            // Any later hold, such as one after a restart, is released again.
            send("hold release");
        } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            ConfigManager config = ConfigManager.getInstance();
            send("username \"Auth\" " + quote(config.getUserName()));
            send("password \"Auth\" " + quote(config.getUserPassword()));
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            // Errors keep the current status and do not end the loop; only the client closing the
            // connection does.
            listener.onError(status, "Authentication failed");
        } else if (line.startsWith(">FATAL:")) {
            listener.onError(status, line.substring(7));
        } else if (line.startsWith(">NEED-OK:Need '")) {
            int end = line.indexOf('\'', 15);
            String need = line.substring(15, end);
            String[] args = line.substring(end + 1).trim().split("\\s+");
            // The reply echoes the request name and is ok or cancel according to onNeed.
            send("needok '" + need + "' " + (onNeed(need, args) ? "ok" : "cancel"));
        }
    }

    private void onState(String state) {
        // Any other state name leaves status as it is.
        switch (state) {
            case "RECONNECTING":
                // reconnecting stays true until CONNECTED clears it.
                reconnecting = true;
                setStatus(5);
                break;
            case "CONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                setStatus(5);
                break;
            case "WAIT":
                setStatus(10);
                break;
            case "AUTH":
                setStatus(6);
                break;
            case "GET_CONFIG":
                setStatus(7);
                break;
            case "CONNECTED":
                reconnecting = false;
                setStatus(8);
                break;
            default:
                break;
        }
    }

    /**
     * Missing arguments, bad numbers or a Builder rejection are caught below and become a cancel
     * reply rather than ending the thread.
     */
    private boolean onNeed(String need, String[] args) {
        try {
            switch (need) {
                case "IFCONFIG":
                    address = args[0];
                    netmask = args[1];
                    // Without a third argument the MTU is 1500.
                    mtu = args.length > 2 ? Integer.parseInt(args[2]) : 1500;
                    return true;
                case "ROUTE":
                    NetworkAddress route = new NetworkAddress(args[0], args[1]);
                    builder.addRoute(route.getNetworkAddress(), route.getPrefixLength());
                    return true;
                case "DNSSERVER":
                    builder.addDnsServer(args[0]);
                    return true;
                case "OPENTUN":
                    // The prefix length comes from IFCONFIG's netmask.
                    builder.addAddress(address, new NetworkAddress(address, netmask).getPrefixLength());
                    builder.setMtu(mtu);
                    builder.setSession(vpnSessionName);
                    // establish() returns null when the app is not prepared as a VPN service, and
                    // the request is then cancelled.
                    tun = builder.establish();
                    return tun != null;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            Log.w(OpenVpnService.TAG, "management: " + need + " " + e);
            return false;
        }
    }

    private static String quote(String value) {
        // Backslashes are escaped first so those added before quotes are not doubled: a"b\ becomes
        // "a\"b\\".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Synchronized so writes from run() and disconnect() do not interleave and do not race close()
     * clearing out.
     */
    private synchronized void send(String command) throws IOException {
        if (out != null) {
            out.write(command + "\n");
            out.flush();
        }
    }

    /**
     * Only a change reaches the listener, which runs on the calling thread.
     */
    private void setStatus(int newStatus) {
        if (status != newStatus) {
            status = newStatus;
            listener.onStatus(newStatus);
        }
    }

    /** Tells the client to exit and closes the interface; does not wait for the thread. */
    public void disconnect() {
        synchronized (this) {
            stopped = true;
        }
        try {
            // Asks the client to exit while the connection is still open; an IOException is
            // ignored because the connection may already be gone.
            send("signal SIGTERM");
        } catch (IOException ignored) {
        }
        close();
    }

    /**
     * Both run()'s finally and disconnect() call this. Clearing tun and out stops further writes
     * and keeps tun from being closed again.
     */
    private synchronized void close() {
        try {
            if (serverSocket != null) serverSocket.close();
            if (client != null) client.close();
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
        out = null;
    }
}
