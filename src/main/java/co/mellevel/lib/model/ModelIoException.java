/*
 * IOException subtype carrying only a message string, passed straight to the superclass.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class ModelIoException extends IOException {
    public ModelIoException(String s) {
        super(s);
    }
}
