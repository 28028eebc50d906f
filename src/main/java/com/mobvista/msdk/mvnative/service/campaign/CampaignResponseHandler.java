/*
 * Turns a campaign server's JSON reply into typed callbacks that subclasses implement. onStart
 * stamps the request start, onSuccess casts the body to a JSONObject, and handleResponse routes it
 * by type to the ad or frame parser. A reply with status 1 and a non-empty list reports the
 * elapsed time and then delivers the ads or frames; every other outcome, including a transport
 * failure, ends in onError.
 */
package com.mobvista.msdk.mvnative.service.campaign;

import com.mobvista.msdk.base.common.net.handler.CommonJSONObjectResponseHandler;
import com.mobvista.msdk.base.entity.CampaignUnit;
import com.mobvista.msdk.out.Frame;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class CampaignResponseHandler extends CommonJSONObjectResponseHandler {
    /**
     * Selects the parser: 0 for ads, 1 for frames; it must be set before the reply arrives.
     */
    private int type;
    private long startTime;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Empty hook; subclasses override it to receive the milliseconds between onStart and a
     * status-1 reply.
     */
    public void onLoadDuration(long time) {
    }

    @Override
    public void onSuccess(Header[] headers, Object response) {
        handleResponse(headers, (JSONObject) response);
    }

    public void handleResponse(Header[] headers, JSONObject jsonResponse) {
        // Any type other than 0 or 1 dispatches nothing, so no callback fires for that reply.
        if (this.type == 0) {
            handleAdResponse(headers, jsonResponse);
        } else if (this.type == 1) {
            handleFrameResponse(headers, jsonResponse);
        }
    }

    private void handleFrameResponse(Header[] headers, JSONObject jsonResponse) {
        int status = jsonResponse.optInt("status");
        if (1 == status) {
            // Reported before parsing, so a status-1 reply that yields no frames still reports a
            // duration, then calls onError with the success code 1 and the server's msg text.
            onLoadDuration(System.currentTimeMillis() - this.startTime);
            CampaignUnit unit = CampaignUnit.parseCampaignUnit(jsonResponse.optJSONObject("data"));
            if (unit == null || unit.getListFrames() == null || unit.getListFrames().size() <= 0) {
                onError(status, jsonResponse.optString("msg"));
                return;
            } else {
                onFramesLoaded(unit.getListFrames());
                return;
            }
        }
        onError(status, jsonResponse.optString("msg"));
    }

    private void handleAdResponse(Header[] headers, JSONObject jsonResponse) {
        int status = jsonResponse.optInt("status");
        if (1 == status) {
            onLoadDuration(System.currentTimeMillis() - this.startTime);
            CampaignUnit unit = CampaignUnit.parseCampaignUnit(jsonResponse.optJSONObject("data"));
            if (unit == null || unit.getAds() == null || unit.getAds().size() <= 0) {
                onError(status, jsonResponse.optString("msg"));
                return;
            } else {
                onAdsLoaded(headers, unit);
                return;
            }
        }
        onError(status, jsonResponse.optString("msg"));
    }

    @Override
    public void onFailed(int code) {
        onError(code, getErrorMessage(code));
    }

    public abstract void onAdsLoaded(Header[] headers, CampaignUnit unit);

    public abstract void onError(int code, String message);

    public abstract void onFramesLoaded(List<Frame> frames);
}
