/*
 * IOException subtype; the constructor's text becomes the message, not a cause.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class ModelException extends IOException {

    public ModelException(String cause) {
        super(cause);
    }
}
