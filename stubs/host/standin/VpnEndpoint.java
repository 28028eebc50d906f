// Stand-in for a VPN server's ports (none can be had here): a TCP port on a loopback address that
// accepts connections and answers each line with the same line, and a UDP port that answers
// each datagram with the same bytes. Pings and the native client stand-in reach it for real.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnEndpoint {

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    /** Listens on address, one of 127.0.0.0/8. */
    public VpnEndpoint(String address) throws IOException {
        this(address, 0, 0);
    }

    /** Listens on these ports of address; 0 takes any free one. */
    public VpnEndpoint(String address, int tcpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName(address);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        udp = new DatagramSocket(udpPort, loopback);
        start(this::acceptLoop);
        start(this::echoLoop);
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Closes the ports and every open connection: the server goes away. */
    public void stop() throws IOException {
        tcp.close();
        udp.close();
        for (Socket connection : connections) connection.close();
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "vpn-endpoint");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket socket = tcp.accept();
                connections.add(socket);
                start(() -> echoLines(socket));
            }
        } catch (IOException closed) {
        }
    }

    private static void echoLines(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    private void echoLoop() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                // A datagram longer than 2048 bytes comes back cut to 2048, as DatagramSocket
                // drops the rest.
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }
}
