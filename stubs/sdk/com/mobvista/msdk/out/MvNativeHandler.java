// Stand-in for Mobvista's native ad handler (the ad service is not rebuilt): a load is answered on
// the main thread with a campaign response built from the unit id (ad_num plain test campaigns
// naming the unit, with local pictures from standin.TestAds; status 0 for an empty unit id), which
// goes through the SDK's CampaignResponseHandler to the listener. A tap on a registered view is
// the campaign's click. Nothing is fetched.
package com.mobvista.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mobvista.msdk.base.entity.CampaignUnit;
import com.mobvista.msdk.mvnative.service.campaign.CampaignResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.TestAds;

public class MvNativeHandler {

    private final Map<String, Object> properties;
    private final Context context;
    private NativeListener.NativeAdListener listener;

    public MvNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
        this.context = context;
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final NativeListener.NativeAdListener target = listener;
        final CampaignResponseHandler handler = new CampaignResponseHandler() {
            @Override
            public void onAdsLoaded(Header[] headers, CampaignUnit unit) {
                target.onAdLoaded(unit.getAds(), 0);
            }

            @Override
            public void onError(int code, String message) {
                target.onAdLoadError(message);
            }

            @Override
            public void onFramesLoaded(List<Frame> frames) {
                target.onAdFramesLoaded(frames);
            }
        };
        handler.setType(0);
        handler.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.onSuccess(new Header[0], answer());
                } catch (JSONException e) {
                    handler.onFailed(CampaignResponseHandler.ERROR_NO_NETWORK);
                }
            }
        });
    }

    private JSONObject answer() throws JSONException {
        String unitId = (String) properties.get("unit_id");
        if (unitId == null || unitId.isEmpty()) {
            return new JSONObject().put("status", 0).put("msg", "invalid unit id");
        }
        JSONArray ads = new JSONArray();
        Object count = properties.get("ad_num");
        for (int i = 0; i < (count instanceof Integer ? (Integer) count : 1); i++) {
            ads.put(new JSONObject().put("app_name", "Test app " + unitId + " " + i)
                    .put("app_desc", "A test campaign of unit " + unitId).put("ad_call", "Install")
                    .put("icon_url", TestAds.imageUrl(context, "mv-icon", 64, 64, Color.rgb(211, 47, 47)))
                    .put("image_url", TestAds.imageUrl(context, "mv-image", 320, 180, Color.rgb(251, 192, 45)))
                    .put("rating", 4.0));
        }
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("ads", ads));
    }

    public void registerView(View view, final Campaign campaign) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only reports the click to the listener; unlike Mobvista's SDK, nothing
                // opens the campaign's target.
                listener.onAdClick(campaign);
            }
        });
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        for (View clickable : clickableViews) {
            registerView(clickable, campaign);
        }
    }

    public void unregisterView(View view, Campaign campaign) {
        view.setOnClickListener(null);
    }

    public void unregisterView(View view, List<View> clickableViews, Campaign campaign) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(null);
        }
    }

    /**
     * Only drops the listener, so a load posted earlier still calls the old listener.
     */
    public void release() {
        listener = null;
    }
}
