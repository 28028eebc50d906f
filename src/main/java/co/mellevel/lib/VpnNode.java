package co.mellevel.lib;

import co.mellevel.lib.model.Server;

/**
 * A server as the app shows it and picks it: its host and its location (the server's country).
 */
public class VpnNode {
    private final String host;
    private final String location;
    private final String city;
    private final boolean vip;
    private final int delay;

    public VpnNode(Server server) {
        host = server.host;
        // location holds the server's country. city, vip and delay only feed toString.
        location = server.country;
        city = server.city;
        vip = server.isVip;
        delay = server.delay;
    }

    public String getHost() {
        return host;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // For example, "FR", city "Paris", VIP and delay 40 give "FR Paris VIP", then the host,
        // then "40 ms". An empty city and a delay of -1 are left out.
        return location + (city == null || city.isEmpty() ? "" : " " + city) + (vip ? " VIP" : "")
                + " " + host + (delay >= 0 ? " " + delay + " ms" : "");
    }
}
