/*
 * Maps an error code to the message text shown for it, with a fallback that carries the number for
 * any code not matched.
 */
package co.mellevel.lib;

/**
 * The text of VpnListener.onError's codes.
 */
public class ErrorMessages {

    public static String get(int code) {
        switch (code) {
            case 2:
                return "No server is available";
            case 3:
                return "The VPN service could not start";
            case 4:
                return "The VPN could not be prepared";
            case 5:
                return "The VPN permission was not granted";
            case 7:
                return "The server list is being refreshed";
            default:
                // Any other code, for example 9, yields "Unknown error 9".
                return "Unknown error " + code;
        }
    }
}
