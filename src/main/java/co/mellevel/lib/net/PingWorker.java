package co.mellevel.lib.net;

import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.Server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Measures every port of the given servers: a tcp port by connecting, a udp port by a probe
 * datagram that must be answered (a keyed port's probe carries its key). Each port gets
 * Port.updateDelay from its success rate and mean time; then a server keeps only the ports that
 * answered, best first, and its delay is the best port's (-1 when none answered).
 */
public class PingWorker {

    private static final int ATTEMPTS = 2;
    private static final int TIMEOUT_MILLIS = 1500;

    private List<Server> servers = new ArrayList<>();
    private int failedCount;
    private final AtomicInteger channelErrorCount = new AtomicInteger();

    public void setServer(Server server) {
        servers = Collections.singletonList(server);
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    /** Runs on the calling thread until every port is measured. */
    public void ping() {
        // Measures 16 ports at a time. Each port gets 2 attempts, and each attempt waits up to 1.5
        // s for the connect or the reply.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        for (Server server : servers) {
            for (final Port port : server.getPorts()) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        measure(port);
                    }
                });
            }
        }
        pool.shutdown();
        try {
            // Waits up to 10 minutes. On interrupt the flag is restored, and the pass below uses
            // whatever was measured by then.
            pool.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // failedCount restarts on every ping, but channelErrorCount keeps adding up across pings
        // and is never reset here.
        failedCount = 0;
        for (Server server : servers) {
            List<Port> answered = new ArrayList<>();
            for (Port port : server.getPorts()) {
                // Ports left with a negative delay after updateDelay are removed from the server.
                if (port.delay >= 0) answered.add(port);
            }
            // Port's own ordering decides which port comes first, and that port gives the server
            // its delay.
            Collections.sort(answered);
            server.setPorts(answered);
            server.delay = answered.isEmpty() ? -1 : (int) answered.get(0).delay;
            if (answered.isEmpty()) failedCount++;
        }
    }

    private void measure(Port port) {
        int successes = 0;
        long totalMillis = 0;
        for (int i = 0; i < ATTEMPTS; i++) {
            long start = System.nanoTime();
            try {
                if ("tcp".equalsIgnoreCase(port.proto)) {
                    connect(port);
                } else {
                    probe(port);
                }
                successes++;
                // At least 1 ms per success, so a very fast answer never counts as 0. For example,
                // 40 ms and 60 ms give a mean of 50.
                totalMillis += Math.max(1, (System.nanoTime() - start) / 1000000);
            } catch (IOException e) {
                // Timeouts arrive as SocketTimeoutException, an IOException, so they count here.
                channelErrorCount.incrementAndGet();
            }
        }
        // The rate is a percentage: 1 success in 2 attempts gives 50. With no successes, the mean
        // passed is 0.
        port.updateDelay(successes * 100 / ATTEMPTS, successes == 0 ? 0 : totalMillis / successes);
    }

    private static void connect(Port port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(port.host, port.port), TIMEOUT_MILLIS);
        }
    }

    private static void probe(Port port) throws IOException {
        String payload = port instanceof KeyedPort ? "PING " + port.key : "PING";
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // A connected datagram socket accepts replies only from this host and port.
            socket.connect(new InetSocketAddress(port.host, port.port));
            socket.send(new DatagramPacket(data, data.length));
            // Any reply of up to 512 bytes counts as an answer; its content is not checked.
            socket.receive(new DatagramPacket(new byte[512], 512));
        }
    }

    /** Servers of the last ping with no port that answered. */
    public int getFailedCount() {
        return failedCount;
    }

    /** Attempts of the last ping that got no answer. */
    public int getChannelErrorCount() {
        return channelErrorCount.get();
    }
}
