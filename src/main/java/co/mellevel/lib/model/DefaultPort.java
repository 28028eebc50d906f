package co.mellevel.lib.model;

/**
 * Port with default values:
 * <p/>
 * delay = -1;
 * success = 0;
 */
public class DefaultPort extends Port {

}
