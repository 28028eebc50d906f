package co.mellevel.lib.model;

/**
 * Values of ConnectionInfo.status, as the activate API reports them.
 */
public class AccountStatus {
    /**
     * The default of ConnectionInfo.status until the activate API reports another value.
     */
    public static final int NORMAL = 0;
    /** The account is banned or unknown to the server; it gets no server list. */
    public static final int INVALID = 1;
    /** The server refused the account's credentials. */
    public static final int AUTH_FAILED = 2;
}
