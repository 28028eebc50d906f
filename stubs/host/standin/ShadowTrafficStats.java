// Stand-in for the device's traffic counters (Robolectric's TrafficStats counts nothing): the
// bytes this machine's network interfaces have received, from /proc/net/dev.
package standin;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(TrafficStats.class)
public class ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        try {
            long total = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                total += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[0]);
            }
            return total;
        } catch (IOException e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
