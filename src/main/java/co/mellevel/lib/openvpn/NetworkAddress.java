package co.mellevel.lib.openvpn;

import java.util.Locale;

class NetworkAddress {

    private int prefixLength;
    private String networkAddress;

    public NetworkAddress(String ipAddress, String netmask) {

        int ip = 0;
        String[] parts = ipAddress.split("\\.");
        for (String part : parts) {
            ip = Integer.valueOf(part) & 0xFF | ip << 8;
        }
        int mask = 0;
        parts = netmask.split("\\.");
        for (String part : parts) {
            mask = mask << 8 | Integer.valueOf(part) & 0xFF;
        }
        prefixLength = 32;
        // Each trailing zero bit of the mask shortens the prefix
        for (int j = 0; j < 32 && (mask >> j & 1) == 0; j++) {
            prefixLength--;
        }
        int address = ip & mask;
        // Locale.US keeps the digits ASCII whatever the device locale.
        networkAddress = String.format(Locale.US, "%d.%d.%d.%d",
                (address >> 24) & 0xFF,
                (address >> 16) & 0xFF,
                (address >> 8) & 0xFF,
                address & 0xFF);
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return getNetworkAddress() + "/" + getPrefixLength();
    }
}
