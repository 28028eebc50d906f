/*
 * Checked exception type with no fields or constructors of its own.
 */
package co.mellevel.lib.net;

public class ServerListException extends Exception {
}
