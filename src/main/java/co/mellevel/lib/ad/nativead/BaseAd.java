/*
 * Holds the asset state shared by the native ad types: icon and image URLs, the bitmaps fetched
 * from them, single-slot listeners that receive each bitmap, and flags for which fetch finished. A
 * subclass sets iconUrl or imageUrl and calls loadIcon or loadImage; ImageLoader fetches
 * asynchronously, and the callback stores the bitmap, then notifies the listener. For NativeHomeAd
 * the callbacks also log, can write the bitmap to a file, and report the ad loaded to target once
 * both icon and image have arrived. Other subclasses get a bundled placeholder bitmap when a fetch
 * fails.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.image.ImageCallback;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.stat.EventTracker;

import java.io.FileOutputStream;
import java.util.List;

public abstract class BaseAd extends AdBase {
    /**
     * Public text and rating fields; nothing in this class sets them.
     */
    public String adName;
    public String adDesc;
    public String action;
    public float rating = 0.0f;

    public String iconUrl;
    public Bitmap iconBitmap;
    public String imageUrl;
    public Bitmap imageBitmap;

    /**
     * Written from the loader callbacks and read by the other fetch's callback, which uses them to
     * tell when both fetches have finished.
     */
    volatile boolean imageLoaded = false;
    volatile boolean iconLoaded = false;

    /**
     * One listener per asset: a later setter call replaces the earlier listener, and resetState
     * clears both.
     */
    IconLoadCallback iconListener;
    ImageLoadCallback imageListener;

    public void setIconListener(IconLoadCallback listener) {
        this.iconListener = listener;
    }

    public void setImageListener(ImageLoadCallback listener) {
        this.imageListener = listener;
    }

    /**
     * Leaves iconLoaded and imageLoaded as they are.
     */
    protected void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
        startTime = 0;
        loadedTime = 0;
    }

    void loadIcon() {
        loadIconCached(null);
    }

    /**
     * When path is non-empty, it names a file to save the bitmap to, used only for NativeHomeAd.
     * An empty iconUrl skips the fetch, and no callback ever fires.
     */
    void loadIconCached(final String path) {
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.loadInto(context.getApplicationContext(), iconUrl, new ImageCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // The field is set before the listener runs, so a listener may read iconBitmap
                    // or the bitmap it is passed.
                    iconBitmap = bitmap;
                    iconLoaded = true;

                    if (iconListener != null) {
                        iconListener.onBitmapLoaded(BaseAd.this, iconBitmap);
                    }

                    if (BaseAd.this instanceof NativeHomeAd) {
                        EventTracker.logEvent(context, "sdk101_home_app_pic_load_success");

                        if (!TextUtils.isEmpty(path)) {
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(path);
                                // The format follows the path suffix, all at quality 100. For
                                // example, "a.png" gives PNG, "a.webp" gives WEBP, and anything
                                // else, such as "a.jpg", gives JPEG. Write errors are swallowed,
                                // so a failed save does not affect loading.
                                if (path.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                } else if (path.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                }

                                fileOutputStream.flush();
                                fileOutputStream.close();
                            } catch (Exception err) {
                                // ignored
                            }
                        }

                        // Whichever fetch finishes second reports the ad loaded. If the icon
                        // arrives first, it sees imageLoaded false and waits; the image callback
                        // then sees iconLoaded true and calls target.onAdLoaded.
                        if (imageLoaded && target != null) {
                            target.onAdLoaded();
                        }
                    }
                }

                @Override
                public void onFailed(Exception err) {
                    iconLoaded = false;

                    // A home ad whose icon fails is reported as failed. Other ads fall back to the
                    // bundled icon and still deliver it to the listener, while iconLoaded stays
                    // false.
                    if (BaseAd.this instanceof NativeHomeAd) {
                        if (err != null && !TextUtils.isEmpty(err.getMessage())) {
                            EventTracker.logEventWithValue(context, "sdk101_home_app_pic_load_error", err.getMessage());
                        }

                        if (target != null) {
                            target.onAdFailed();
                        }
                    } else {
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                        if (iconListener != null) {
                            iconListener.onBitmapLoaded(BaseAd.this, iconBitmap);
                        }
                    }
                }
            });
        }
    }

    void loadImage() {
        loadImageCached(null);
    }

    void loadImageCached(final String path) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadInto(context.getApplicationContext(), imageUrl, new ImageCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    imageLoaded = true;

                    if (imageListener != null) {
                        imageListener.onBitmapLoaded(BaseAd.this, imageBitmap);
                    }

                    if (BaseAd.this instanceof NativeHomeAd) {
                        EventTracker.logEvent(context, "sdk101_home_app_pic_load_success");

                        if (!TextUtils.isEmpty(path)) {
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(path);
                                if (path.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                } else if (path.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                }

                                fileOutputStream.flush();
                                fileOutputStream.close();
                            } catch (Exception err) {
                                // ignored
                            }
                        }

                        if (iconLoaded && target != null) {
                            target.onAdLoaded();
                        }
                    }
                }

                @Override
                public void onFailed(Exception err) {
                    imageLoaded = false;

                    if (BaseAd.this instanceof NativeHomeAd) {
                        if (err != null && !TextUtils.isEmpty(err.getMessage())) {
                            EventTracker.logEventWithValue(context, "sdk101_home_app_pic_load_error", err.getMessage());
                        }

                        if (target != null) {
                            target.onAdFailed();
                        }
                    } else {
                        // Decoding the placeholder image can run out of memory; that error is
                        // caught, and the listener is then not called.
                        try {
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                            if (imageListener != null) {
                                imageListener.onBitmapLoaded(BaseAd.this, imageBitmap);
                            }
                        } catch (OutOfMemoryError ignored) {
                            // ignored
                        }
                    }
                }
            });
        }
    }

    public abstract void registerView(View rootView);

    public abstract void registerView(View rootView, List<View> clickableViews);

    public abstract void release();
}
