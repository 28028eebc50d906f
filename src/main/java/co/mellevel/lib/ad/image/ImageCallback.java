package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

/**
 * Hears the end of one image load, on the main thread.
 */
public interface ImageCallback {
    void onLoaded(Bitmap bitmap);

    /**
     * err is never null; data that is not an image arrives as an IOException.
     */
    void onFailed(Exception err);
}
