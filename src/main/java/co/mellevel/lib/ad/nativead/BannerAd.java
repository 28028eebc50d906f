/*
 * Loads one AdMob native advanced ad, either an app-install or a content ad, and renders it into a
 * caller's ViewGroup. load builds an AdLoader whose format listener stores the ad in nativeAd and
 * starts the inherited asynchronous fetches of its icon and first image. Meanwhile the AdListener
 * updates the loading flag and timestamps and forwards results to the notify methods and target.
 * renderAd then inflates or reuses adView and binds the ad's assets, installing bitmap callbacks
 * when the images have not arrived yet. destroyAd and reload clear nativeAd and the inherited
 * state, so the next load starts from nothing.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class BannerAd extends BaseAd {
    /**
     * Set in the format-specific loaded callback and cleared by destroyAd. Its concrete type,
     * app-install or content, decides which layout renderAd uses, and its presence is what lets
     * isReady return true.
     */
    private NativeAd nativeAd = null;
    /**
     * The last view inflated by renderAd. destroyAd(false) keeps it, so a later render into the
     * same parent can repopulate it instead of inflating again; only destroyAd(true) drops it.
     */
    private NativeAdView adView = null;
    /**
     * True from the moment a request is issued until the SDK reports it loaded or failed; load
     * checks it so a second request cannot start while one is in flight.
     */
    private boolean loading = false;
    private String adUnitId = null;

    public BannerAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        // Clears any inherited bitmaps, URLs, listeners and timestamps, so a new instance starts
        // with nothing cached.
        resetState();
    }

    @Override
    public String getType() {
        return "native_advanced_admob";
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    /**
     * Reads the format from remote config, compared without case. A config object with no ad_type
     * falls back to "app_install_ad" and gives true; {"ad_type":"CONTENT_AD"} gives false.
     */
    private boolean isAppInstallType() {
        JSONObject jsonObject = RemoteConfigManager.getRemoteConfig("admob_advanced_ad_config");
        if (jsonObject != null) {
            String adType = jsonObject.optString("ad_type", "app_install_ad");
            if ("app_install_ad".equalsIgnoreCase(adType)) {
                return true;
            } else if ("content_ad".equalsIgnoreCase(adType)) {
                return false;
            }
        }

        // Reached when the config is missing or ad_type names neither format, e.g. "video". Each
        // call then picks either format with even odds, seeded by the current time.
        return new Random(System.currentTimeMillis()).nextBoolean();
    }

    @Override
    public void load() {
        // 如果缓存超时， 则需要重新加载广告
        if (isCacheExpired()) {
            // reload destroys the held ad and resets state before calling load again, so an
            // expired ad is not kept for rendering.
            reload();
            return;
        }

        // Skips the request while one is in flight, or while a received, unexpired ad is already
        // held.
        if (!loading && !isReady()) {
            // The AdChoices icon goes top-left for right-to-left layouts and top-right otherwise,
            // matching the badge choice in the populate methods.
            boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);

            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);

                            // Cleared before notifying, so any load call made from these callbacks
                            // passes the guard in load.
                            loading = false;

                            notifyFailed(BannerAd.this, errorCode);

                            if (target != null) {
                                target.onAdFailed();
                            }

                            loadNextSerially();
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();

                            notifyClicked(BannerAd.this);

                            if (target != null) {
                                target.onAdClicked();
                            }

                            // Replaces the call-to-action button with the progress indicator while
                            // the user is sent out of the app. The populate methods restore both
                            // on the next render.
                            if (adView != null) {
                                adView.findViewById(R.id.progressForwarding).setVisibility(View.VISIBLE);
                                adView.findViewById(R.id.ad_call_to_action).setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            loading = false;
                            // Stamped before notifyLoaded, so anything reading loadedTime from the
                            // notification sees this load's time rather than the zero set when the
                            // request started.
                            loadedTime = System.currentTimeMillis();
                            notifyLoaded(BannerAd.this, -1L);

                            if (target != null) {
                                target.onAdLoaded();
                            }
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                            .setAdChoicesPlacement(isRTL ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .setReturnUrlsForImageAssets(true).build());

            // Only one format is registered per request, so the ad that arrives is of the chosen
            // type, and renderAd's instanceof branches pick the matching layout.
            if (isAppInstallType()) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        // The ad is stored before the fetches start. The icon and the first image
                        // of the list are downloaded asynchronously into iconBitmap and
                        // imageBitmap, so a render that runs before they finish installs callbacks
                        // instead.
                        nativeAd = appInstallAd;

                        if (appInstallAd.getIcon() != null) {
                            iconUrl = appInstallAd.getIcon().getUri().toString();
                            loadIcon();
                        }

                        List<NativeAd.Image> list = appInstallAd.getImages();
                        if (list != null && !list.isEmpty()) {
                            imageUrl = list.get(0).getUri().toString();
                            loadImage();
                        }
                    }
                });
            } else {
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        nativeAd = contentAd;

                        // A content ad's logo fills the icon slot, so the same iconUrl and
                        // loadIcon path serve both formats.
                        if (contentAd.getLogo() != null) {
                            iconUrl = contentAd.getLogo().getUri().toString();
                            loadIcon();
                        }

                        List<NativeAd.Image> list = contentAd.getImages();
                        if (list != null && !list.isEmpty()) {
                            imageUrl = list.get(0).getUri().toString();
                            loadImage();
                        }
                    }
                });
            }

            AdLoader adLoader = builder.build();
            // loadAd returns at once; the outcome arrives later through the AdListener built
            // above.
            adLoader.loadAd(new AdRequest.Builder().addTestDevice("DF9B06494A4991B3B66C432204556525").build());
            // Logs the request with its placement and type, logs a per-user event tagged with the
            // account's country, and counts the request in AdConfigUtils.
            AdConfigUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getType());
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("country", AccountHelper.getCountry(context));
            EventTracker.logEventWithParams(context, "sdk100_ad_user", paramsMap);
            AdConfigUtils.recordAdRequest(context);

            // Set only after the request is issued. loadedTime is zeroed so it stays zero until
            // onAdLoaded stamps it.
            loading = true;
            startTime = System.currentTimeMillis();
            loadedTime = 0;
        }
    }

    @Override
    public boolean isAvailable() {
        // Reports false whatever the load state; isReady is what tells whether an ad can be
        // rendered.
        return false;
    }

    @Override
    public boolean isReady() {
        // Needs both a received ad and an unexpired cache; once the cache expires, load takes the
        // reload path instead.
        return nativeAd != null && !isCacheExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // The order matters. resetState drops bitmaps and listeners, and loading is forced false
        // so load's guard cannot block. destroyAd(false) then releases the native ad but keeps
        // adView for reuse, all before the new request.
        resetState();
        loading = false;
        destroyAd(false);
        load();
    }

    @Override
    public void registerView(View view) {

    }

    @Override
    public void registerView(View view, List<View> clickableViews) {

    }

    /**
     * Passes no layout params, so the parent is emptied before a newly inflated ad view is added.
     */
    public void renderAd(ViewGroup parent, @LayoutRes int installLayout, @LayoutRes int contentLayout) {
        renderAd(parent, installLayout, contentLayout, null);
    }

    /**
     * Does nothing, not even notifyShown, when no ad is held. A layout id of 0 selects the bundled
     * layout for that format, and each layout's root view must be the matching NativeAdView
     * subclass.
     */
    public void renderAd(ViewGroup parent, @LayoutRes int installLayout, @LayoutRes int contentLayout, ViewGroup.LayoutParams params) {
        if (installLayout == 0) {
            installLayout = R.layout.admob_ad_install;
        }

        if (contentLayout == 0) {
            contentLayout = R.layout.admob_ad_content;
        }

        if (nativeAd != null) {
            notifyShown(this);

            if (nativeAd instanceof NativeAppInstallAd) {
                NativeAppInstallAdView appInstallAdView;

                // The previous view is reused only if it is still attached to this parent and
                // matches the format. For example, a content view left from an earlier ad forces
                // inflating the install layout.
                if (adView != null && parent.indexOfChild(adView) != -1 && adView instanceof NativeAppInstallAdView) {
                    appInstallAdView = (NativeAppInstallAdView) adView;
                    populateAppInstallView(appInstallAdView, (NativeAppInstallAd) nativeAd);
                } else {
                    // Inflated without a parent so it can be added below either with or without
                    // params.
                    appInstallAdView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(installLayout, null);
                    adView = appInstallAdView;
                    populateAppInstallView(appInstallAdView, (NativeAppInstallAd) nativeAd);

                    // With params the view is appended next to the existing children; without them
                    // the parent is emptied first, so it holds only this ad.
                    if (params != null) {
                        parent.addView(appInstallAdView, params);
                    } else {
                        parent.removeAllViews();
                        parent.addView(appInstallAdView);
                    }
                }
            } else if (nativeAd instanceof NativeContentAd) {
                NativeContentAdView contentAdView;

                if (adView != null && parent.indexOfChild(adView) != -1 && adView instanceof NativeContentAdView) {
                    contentAdView = (NativeContentAdView) adView;
                    populateContentView(contentAdView, (NativeContentAd) nativeAd);
                } else {
                    contentAdView = (NativeContentAdView) LayoutInflater.from(context).inflate(contentLayout, null);
                    adView = contentAdView;
                    populateContentView(contentAdView, (NativeContentAd) nativeAd);

                    if (params != null) {
                        parent.addView(contentAdView, params);
                    } else {
                        parent.removeAllViews();
                        parent.addView(contentAdView);
                    }
                }
            }
        }
    }

    /**
     * Uses the bundled layout for both formats and replaces the parent's contents.
     */
    public void renderAd(ViewGroup parent) {
        renderAd(parent, 0, 0, null);
    }

    /**
     * Registers each asset view with the NativeAdView before filling it, and calls setNativeAd
     * last, once every asset is in place. The layout must contain the headline, call-to-action,
     * icon, stars, image, body and progressForwarding views; the badge view is optional.
     */
    private void populateAppInstallView(NativeAppInstallAdView adView, NativeAppInstallAd nativeAppInstallAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        TextView adBodyView = adView.findViewById(R.id.ad_body);
        adBodyView.setText(nativeAppInstallAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        // Undoes the state set by onAdLeftApplication, showing the button and hiding the progress
        // indicator, so a reused view does not keep the spinner.
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        ImageView adbView = adView.findViewById(R.id.adBadgeImgView);
        if (adbView != null) {
            boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRTL) {
                adbView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adbView.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        List<NativeAd.Image> list = nativeAppInstallAd.getImages();
        if (list != null && !list.isEmpty()) {
            // If the bitmap is already fetched it is set now. Otherwise a callback is stored,
            // replacing any earlier one, so only the latest render receives the bitmap. Inside the
            // callback, adView is this method's parameter and BannerAd.this.adView is the field; a
            // null field or null nativeAd means the ad was destroyed, and the view is left alone.
            // imageBitmap already holds the delivered bitmap when the callback runs.
            if (imageBitmap != null && adView.getImageView() != null) {
                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                setImageListener(new ImageLoadCallback() {
                    @Override
                    public void onBitmapLoaded(BaseAd baseAd, Bitmap bitmap) {
                        if (nativeAd == null || BannerAd.this.adView == null || adView.getImageView() == null) {
                            return;
                        }

                        ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                    }
                });
            }
        }

        // An ad without an icon hides the icon view, so a reused view does not show the previous
        // ad's icon.
        if (nativeAppInstallAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            adView.getIconView().setVisibility(View.VISIBLE);
            if (iconBitmap != null) {
                ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
            } else {
                setIconListener(new IconLoadCallback() {
                    @Override
                    public void onBitmapLoaded(BaseAd baseAd, Bitmap bitmap) {
                        if (nativeAd == null || BannerAd.this.adView == null) {
                            return;
                        }

                        ((ImageView) adView.getIconView()).setImageBitmap(iconBitmap);
                    }
                });
            }
        }

        // The stars take the body's place only when a rating exists and the body is empty. For
        // example, rating 4.5 with body "" shows 4.5 stars and hides the body, while any non-empty
        // body hides the stars.
        if (nativeAppInstallAd.getStarRating() != null && TextUtils.isEmpty(nativeAppInstallAd.getBody())) {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adBodyView.setVisibility(View.GONE);
        } else {
            adView.getStarRatingView().setVisibility(View.GONE);
            adBodyView.setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Binds a content ad the same way as the app-install path: the logo takes the ad_icon view,
     * and there is no star rating.
     */
    private void populateContentView(NativeContentAdView adView, NativeContentAd nativeContentAd) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setImageView(adView.findViewById(R.id.ad_image));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        adView.findViewById(R.id.progressForwarding).setVisibility(View.GONE);
        ImageView adbView = adView.findViewById(R.id.adBadgeImgView);
        if (adbView != null) {
            boolean isRTL = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            if (isRTL) {
                adbView.setImageResource(R.drawable.ic_ad_badge_rtl);
            } else {
                adbView.setImageResource(R.drawable.ic_ad_badge);
            }
        }

        List<NativeAd.Image> list = nativeContentAd.getImages();
        if (list != null && !list.isEmpty()) {
            if (imageBitmap != null && adView.getImageView() != null) {
                ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
            } else {
                setImageListener(new ImageLoadCallback() {
                    @Override
                    public void onBitmapLoaded(BaseAd baseAd, Bitmap bitmap) {
                        if (nativeAd == null || BannerAd.this.adView == null || adView.getImageView() == null) {
                            return;
                        }

                        ((ImageView) adView.getImageView()).setImageBitmap(imageBitmap);
                    }
                });
            }
        }

        if (nativeContentAd.getLogo() == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            adView.getLogoView().setVisibility(View.VISIBLE);
            if (iconBitmap != null) {
                ((ImageView) adView.getLogoView()).setImageBitmap(iconBitmap);
            } else {
                setIconListener(new IconLoadCallback() {
                    @Override
                    public void onBitmapLoaded(BaseAd baseAd, Bitmap bitmap) {
                        if (nativeAd == null || BannerAd.this.adView == null) {
                            return;
                        }

                        ((ImageView) adView.getLogoView()).setImageBitmap(iconBitmap);
                    }
                });
            }
        }

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Releases the native ad if one is held. forceUnregister decides whether adView is also
     * forgotten.
     */
    public void destroyAd(boolean forceUnregister) {
        if (nativeAd != null) {
            if (nativeAd instanceof NativeAppInstallAd) {
                // For an ad with video content, the media view is detached and the ad is set on
                // the view again before destroy is called.
                if (((NativeAppInstallAd) nativeAd).getVideoController().hasVideoContent()) {
                    if (adView != null) {
                        if (adView instanceof NativeAppInstallAdView) {
                            ((NativeAppInstallAdView) adView).setMediaView(null);
                        }
                        adView.setNativeAd(nativeAd);
                    }
                }

                ((NativeAppInstallAd) nativeAd).destroy();
            } else if (nativeAd instanceof NativeContentAd) {
                if (((NativeContentAd) nativeAd).getVideoController().hasVideoContent()) {
                    if (adView != null) {
                        if (adView instanceof NativeContentAdView) {
                            ((NativeContentAdView) adView).setMediaView(null);
                        }
                        adView.setNativeAd(nativeAd);
                    }
                }

                ((NativeContentAd) nativeAd).destroy();
            }

            nativeAd = null;
            // resetState also drops the bitmap listeners, so fetches still in flight for the
            // destroyed ad find no callback to call.
            resetState();
        }

        // Without forceUnregister, adView is kept so the next renderAd into the same parent can
        // reuse it.
        if (forceUnregister) {
            adView = null;
        }
    }

    @Override
    public void release() {

    }
}
