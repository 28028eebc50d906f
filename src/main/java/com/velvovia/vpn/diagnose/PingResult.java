package com.velvovia.vpn.diagnose;

/**
 * One host's ping statistics: average round trip in ms and packet loss in percent, as text.
 */
public class PingResult {
    /**
     * Empty strings rather than null, so an unmeasured host can be shown without a null check.
     */
    public String domain = "";
    public String latency = "";
    public String packetLoss = "";
}
