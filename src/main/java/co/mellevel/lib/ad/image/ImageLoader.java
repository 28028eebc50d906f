/*
 * Fetches an image URL on a shared cached thread pool, decodes it with BitmapFactory and posts the
 * outcome to the main looper, so exactly one of onLoaded or onFailed runs there for each request.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from an http(s) or file URL on a background thread and decodes it; the callback
 * runs on the main thread.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void loadInto(Context context, final String url, final ImageCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null rather than throwing for data it cannot decode, so
                    // that case is turned into a failure here.
                    if (bitmap == null) {
                        error = new IOException("not an image: " + url);
                    }
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a network error, becomes the
                    // failure passed to onFailed.
                    error = e;
                }
                // Copied into final locals because the posted runnable can only capture
                // effectively final values.
                final Bitmap result = bitmap;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onLoaded(result);
                        } else {
                            callback.onFailed(failure);
                        }
                    }
                });
            }
        });
    }
}
