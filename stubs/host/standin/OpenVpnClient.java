// Stand-in for the OpenVPN native client (lib/libvpn5.so; no such binary can be had here). A
// program, run as "libvpn5.so <config>", that reads client.conf, connects to the management port
// the config names and speaks the management protocol there (states, login, the tun requests,
// byte counts, SIGTERM), and reaches the config's remote host and port for real: a tcp
// connection or udp datagrams that the server must echo. Losing the remote ends the client.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Management commands get no reply here. Real OpenVPN answers each command, such as bytecount,
 * signal, username and password, with a SUCCESS or ERROR line. This client acts only on bytecount
 * and SIGTERM and queues every other line as an answer it waits for.
 */
public class OpenVpnClient {

    /**
     * Writes the launcher of this program where OpenVpnClientThread looks for the client: lib/ of
     * the app's data dir, the parent of filesDir.
     */
    public static void install(File filesDir) throws IOException {
        File lib = new File(filesDir.getParentFile(), "lib");
        lib.mkdirs();
        File launcher = new File(lib, "libvpn5.so");
        String self = OpenVpnClient.class.getResource("OpenVpnClient.class").getPath();
        String classes = new File(self).getParentFile().getParent();
        try (Writer writer = new FileWriter(launcher)) {
            writer.write("#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + classes
                    + "\" standin.OpenVpnClient \"$@\"\n");
        }
        launcher.setExecutable(true);
    }

    public static void main(String[] args) {
        try {
            new OpenVpnClient(args[0]).run();
        } catch (Exception e) {
            System.out.println("client: " + e);
        }
        System.exit(0);
    }

    private final Map<String, String> config = new HashMap<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile int bytecountSeconds;
    private volatile boolean terminated;
    private Writer management;
    private Socket tcp;
    private BufferedReader tcpIn;
    private DatagramSocket udp;
    private long bytesIn;
    private long bytesOut;

    private OpenVpnClient(String configPath) throws IOException {
        for (String line : Files.readAllLines(new File(configPath).toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (!parts[0].isEmpty()) config.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
    }

    private void run() throws Exception {
        String[] managementAddress = config.get("management").split("\\s+");
        Socket socket = new Socket(managementAddress[0], Integer.parseInt(managementAddress[1]));
        management = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        readCommands(socket);
        say(">INFO:OpenVPN Management Interface Version 1");
        if (config.containsKey("management-hold")) {
            say(">HOLD:Waiting for hold release:0");
            await("hold release");
        }
        state("CONNECTING,,,");
        String[] remote = config.get("remote").split("\\s+");
        try {
            openRemote(remote[0], Integer.parseInt(remote[1]), config.get("proto").startsWith("tcp"));
            exchange("HELLO " + config.getOrDefault("scramble", ""));
        } catch (IOException e) {
            say(">FATAL:cannot reach " + remote[0] + ":" + remote[1] + ": " + e.getMessage());
            state("EXITING,remote-unreachable,,");
            return;
        }
        state("WAIT,,,");
        if (config.containsKey("auth-user-pass")) {
            say(">PASSWORD:Need 'Auth' username/password");
            String user = await("username");
            // The password is awaited but then discarded, so it never reaches the remote. Real
            // OpenVPN passes the credentials on to the server.
            await("password");
            state("AUTH,,,");
            exchange("AUTH " + user);
        }
        state("GET_CONFIG,,,");
        need("IFCONFIG", "10.8.0.2 255.255.255.0 " + config.getOrDefault("tun-mtu", "1500"));
        need("ROUTE", "0.0.0.0 0.0.0.0");
        need("DNSSERVER", "10.8.0.1");
        if (!need("OPENTUN", "tun")) {
            say(">FATAL:cannot open tun");
            state("EXITING,tun-error,,");
            return;
        }
        state("CONNECTED,SUCCESS,10.8.0.2," + remote[0]);
        try {
            while (!terminated) {
                Thread.sleep(bytecountSeconds > 0 ? bytecountSeconds * 1000L : 1000L);
                // No tunnel traffic flows here. Each interval one timestamped line is echoed
                // instead, so >BYTECOUNT counts only these lines and the HELLO and AUTH exchanges,
                // not packets through the tun as real OpenVPN does.
                exchange("DATA " + System.nanoTime());
                if (bytecountSeconds > 0) say(">BYTECOUNT:" + bytesIn + "," + bytesOut);
            }
            state("EXITING,SIGTERM,,");
        } catch (IOException e) {
            state("EXITING,connection-lost,,");
        }
    }

    private void readCommands(final Socket socket) {
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("bytecount ")) {
                        bytecountSeconds = Integer.parseInt(line.substring(10).trim());
                    } else if (line.startsWith("signal SIGTERM")) {
                        terminated = true;
                        closeRemote();
                    } else {
                        commands.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
            terminated = true;
            closeRemote();
            commands.add("");
        });
        reader.setDaemon(true);
        reader.start();
    }

    private String await(String prefix) throws Exception {
        while (true) {
            String command = commands.poll(30, TimeUnit.SECONDS);
            if (command == null || command.isEmpty()) throw new IOException("management gone while waiting for " + prefix);
            if (command.startsWith(prefix)) return command;
        }
    }

    private boolean need(String what, String args) throws Exception {
        say(">NEED-OK:Need '" + what + "' " + args);
        return await("needok '" + what + "'").endsWith("ok");
    }

    private void state(String state) throws IOException {
        say(">STATE:" + System.currentTimeMillis() / 1000 + "," + state);
    }

    private synchronized void say(String line) throws IOException {
        management.write(line + "\n");
        management.flush();
    }

    private void openRemote(String host, int port, boolean overTcp) throws IOException {
        if (overTcp) {
            tcp = new Socket();
            tcp.connect(new InetSocketAddress(host, port), 5000);
            tcp.setSoTimeout(5000);
            tcpIn = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
        } else {
            udp = new DatagramSocket();
            udp.setSoTimeout(3000);
            udp.connect(new InetSocketAddress(host, port));
        }
    }

    /** Sends message to the server and waits for its echo, counting both ways. */
    private void exchange(String message) throws IOException {
        byte[] data = (message + "\n").getBytes(StandardCharsets.UTF_8);
        String echo;
        if (tcp != null) {
            OutputStream out = tcp.getOutputStream();
            out.write(data);
            out.flush();
            echo = tcpIn.readLine();
            if (echo == null) throw new IOException("server closed the connection");
            echo += "\n";
        } else {
            udp.send(new DatagramPacket(data, data.length));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            udp.receive(reply);
            echo = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
        }
        bytesOut += data.length;
        bytesIn += echo.getBytes(StandardCharsets.UTF_8).length;
    }

    private void closeRemote() {
        try {
            if (tcp != null) tcp.close();
            if (udp != null) udp.close();
        } catch (IOException ignored) {
        }
    }
}
