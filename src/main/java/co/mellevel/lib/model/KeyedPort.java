/*
 * Port carrying a key and an index, set with host, protocol and port at construction.
 */
package co.mellevel.lib.model;

public class KeyedPort extends Port {

    public int index;

    public KeyedPort(String key, int index, String host, String proto, int port) {
        this.key = key;
        this.index = index;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
