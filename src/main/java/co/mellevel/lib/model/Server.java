package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One VPN server of the list: where it is, its load and MTU settings, and the ports that can be
 * tried, best first once pinged.
 */
public class Server implements Serializable {
    public String host;
    public String country;
    public String city = "";
    public boolean isVip;
    public int load;
    public int mtu = -1;
    public int controlChannelMtu = -1;
    public int latency = -1;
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

    @Override
    public String toString() {
        return "Server [host=" + host + ", country=" + country + ", city=" + city + ", vip=" + isVip + ", load=" + load + ", latency=" + latency + ", ports=" + ports + "]";
    }
}
