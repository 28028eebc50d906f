package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One VPN server of the list: where it is, its load and MTU settings, and the ports that can be
 * tried, best first once pinged. delay is the ping in ms, -1 until measured or when it failed.
 */
public class Server implements Serializable, Comparable<Server> {
    public String host;
    public String country;
    public String city = "";
    public boolean isVip;
    public int load;
    public int mtu = -1;
    public int controlChannelMtu = -1;
    public int delay = -1;
    private List<Port> ports = new ArrayList<>();

    public Server() {
    }

    public Server(String country) {
        this.country = country;
    }

    public List<Port> getPorts() {
        return ports;
    }

    public void setPorts(List<Port> ports) {
        this.ports = ports;
    }

    /** Same country and city: one ping answers for the whole group. */
    public boolean isSameServer(Server other) {
        // country must not be null. city starts as "", so two servers without a city match each
        // other.
        return country.equals(other.country) && city.equals(other.city);
    }

    /** Measured servers first, smaller delay first; unmeasured ones last. */
    @Override
    public int compareTo(Server other) {
        // For example, delays 30, -1 and 12 sort to 12, 30, -1. Two unmeasured servers compare
        // equal.
        if (delay == other.delay) return 0;
        if (delay < 0) return 1;
        if (other.delay < 0) return -1;
        return delay < other.delay ? -1 : 1;
    }

    @Override
    public String toString() {
        return "Server [host=" + host + ", country=" + country + ", city=" + city + ", vip=" + isVip + ", load=" + load + ", delay=" + delay + ", ports=" + ports + "]";
    }
}
