/*
 * Parses JSON text into a new instance of the given class with Gson, returning null for null or
 * empty text.
 */
package co.mellevel.lib.stat.json;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, type);
    }
}
