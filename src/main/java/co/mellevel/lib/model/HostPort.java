/*
 * Port built from host, protocol and number; key stays null, delay -1.
 */
package co.mellevel.lib.model;

public class HostPort extends Port {

    public HostPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
