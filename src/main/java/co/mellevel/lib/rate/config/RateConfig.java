/*
 * Turns one JSON object into the rate dialog's settings in a single fromJson pass; the getters
 * then return the stored values unchanged.
 */
package co.mellevel.lib.rate.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The rate dialog's settings, read from a JSON setting such as the remote "rate_config". A
 * missing number reads as 0 and a missing text as empty, which the dialog takes as "keep the
 * default"; showFeedback is true unless the setting says otherwise.
 */
public class RateConfig {
    private int template;
    private String title;
    private String desc;
    private String rateSure;
    private String rateCancel;
    private boolean showFeedback;
    private String feedbackTitle;
    private String feedbackDesc;
    private String feedbackButtonText;
    private int positiveThreshold;
    private int backSecondsLimit;
    private ArrayList<String> excludedCountries = new ArrayList<>();

    /** A null object gives the defaults. */
    public static RateConfig fromJson(JSONObject json) {
        // Replacing null with an empty object lets every opt call below fall back to its default.
        if (json == null) {
            json = new JSONObject();
        }
        RateConfig config = new RateConfig();
        // optInt gives 0 when the key is absent or not a number.
        config.template = json.optInt("template");
        config.title = json.optString("title");
        config.desc = json.optString("desc");
        config.rateSure = json.optString("rate_sure");
        config.rateCancel = json.optString("rate_cancel");
        // Feedback stays on unless the key is present and false.
        config.showFeedback = json.optBoolean("show_feedback", true);
        config.feedbackTitle = json.optString("feedback_title");
        config.feedbackDesc = json.optString("feedback_desc");
        config.feedbackButtonText = json.optString("feedback_button_text");
        config.positiveThreshold = json.optInt("positive_threshold");
        config.backSecondsLimit = json.optInt("back_seconds_limit");
        JSONArray countries = json.optJSONArray("excluded_countries");
        // The null check in the condition leaves the list empty when the array is absent.
        for (int i = 0; countries != null && i < countries.length(); i++) {
            config.excludedCountries.add(countries.optString(i));
        }
        return config;
    }

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getRateSure() {
        return rateSure;
    }

    public String getRateCancel() {
        return rateCancel;
    }

    public boolean isShowFeedback() {
        return showFeedback;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public String getFeedbackDesc() {
        return feedbackDesc;
    }

    public String getFeedbackButtonText() {
        return feedbackButtonText;
    }

    public int getPositiveThreshold() {
        return positiveThreshold;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    /**
     * Returns the field itself, so a caller's changes alter this config.
     */
    public ArrayList<String> getExcludedCountries() {
        return excludedCountries;
    }
}
