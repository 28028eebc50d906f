/*
 * Callback interface that hands back an ad together with its loaded icon Bitmap.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface IconLoadCallback {
    void onBitmapLoaded(BaseAd ad, Bitmap icon);
}
