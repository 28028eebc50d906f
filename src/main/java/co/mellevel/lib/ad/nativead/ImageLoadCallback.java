/*
 * Callback interface that hands back an ad together with a Bitmap loaded for it.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onBitmapLoaded(BaseAd ad, Bitmap bitmap);
}
