/*
 * IOException subtype with no message or cause; only its type carries meaning.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class ModelEmptyException extends IOException {
}
