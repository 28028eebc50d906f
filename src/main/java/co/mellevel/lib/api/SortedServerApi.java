/*
 * Variant for app type 107 that keeps RobotServerApi's POST fetch but restores latency-sensitive
 * weighting, using RobotServerApi's cap of 100, and orders servers by measured delay.
 */
package co.mellevel.lib.api;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import co.mellevel.lib.model.Server;

public class SortedServerApi extends RobotServerApi {

    @Override
    public boolean isLegacyEndpoint() {
        return false;
    }

    @Override
    public int getWeight(int latency, int weight) {
        if (weight <= 0) return 0;
        // Example with cap 100, latency 50 and weight 1000: ratio 1.5, weighted 1500, result 1500.
        // Latency 100 or more gives 2000.
        latency = Math.min(maxLatency, latency);
        float latencyRatio = 1.0f * (maxLatency - latency) / maxLatency;
        float ratio = 1.0f + 2.0f * latencyRatio * latencyRatio;
        int weighted = (int) (ratio * weight);
        return weighted < 3000 ? 3000 - weighted : 1;
    }

    @Override
    public List<Server> sortServers(List<Server> servers) {
        Comparator comparator = new Comparator<Server>() {
            @Override
            public int compare(Server o1, Server o2) {
                return compareByLatency(o1, o2);
            }

            public int compareByLatency(Server o1, Server o2) {
                return Integer.compare(o1.delay, o2.delay);
            }
        };

        // Shuffling before the stable sort puts servers with equal delay in random order, while
        // the list still ends up ascending by delay.
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        Collections.sort(servers, comparator);

        return servers;
    }

}
