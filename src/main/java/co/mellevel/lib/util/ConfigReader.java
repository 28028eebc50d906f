package co.mellevel.lib.util;

import android.content.Context;

import co.mellevel.lib.net.JsonHttpClient;

import java.io.InputStream;

/**
 * Reads a config file shipped in the app's assets as UTF-8 text.
 */
public class ConfigReader {

    /** Null when the asset is missing or can't be read. */
    public static String read(Context context, String fileName) {
        // The stream is closed even when reading fails. Any exception, including an unknown
        // charset, gives null.
        try (InputStream in = context.getAssets().open(fileName)) {
            return new String(JsonHttpClient.readBytes(in), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
