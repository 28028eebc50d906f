/*
 * Checked exception that API selection and setup code throws, optionally with a message.
 */
package co.mellevel.lib.api;

public class ApiException extends Exception {

    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }
}
