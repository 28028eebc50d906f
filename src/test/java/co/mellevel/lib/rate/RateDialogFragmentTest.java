/*
 * Drives the rating dialog through each template and star choice and checks where each path leads:
 * the store activity and its hint, the in-dialog feedback panel, or a plain dismiss. Each test
 * builds a config from JSON, shows the fragment in its own AppCompatActivity, and records
 * callbacks in calls in firing order, so assertions compare exact sequences. Time moves by idling
 * Robolectric's main looper rather than sleeping, and started activities are read back from the
 * application's shadow queue.
 */
package co.mellevel.lib.rate;

import static co.mellevel.lib.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.rate.util.RatePrefs;
import co.mellevel.lib.util.AccountHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {

    /**
     * JUnit makes one instance per test method, so each test gets a fresh host and no fragment
     * carries over.
     */
    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Callback names in firing order; star clicks are stored with their count, e.g. "star 5".
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
    }

    /**
     * The config is applied before show, since the template it names decides which controls the
     * shown view holds; 2000 ms of looper time then pass so clicks land after the stars' entrance.
     */
    private RateDialogFragment show(String config) throws Exception {
        RateDialogFragment dialog = new RateDialogFragment();
        dialog.applyConfig(RateConfig.fromJson(new JSONObject(config)));
        dialog.setCallback(new RateCallback() {
            public void onCloseRate() { calls.add("close"); }
            public void onFeedback() { calls.add("feedback"); }
            public void onCancel() { calls.add("cancel"); }
            public void onStarClick(int count) { calls.add("star " + count); }
            public void onDismiss() { calls.add("dismiss"); }
        });
        dialog.show(host.getSupportFragmentManager(), "rate");
        // the stars' entrance is over
        idleFor(2000);
        return dialog;
    }

    /**
     * Runs every main-looper task due within the span and moves the looper clock forward; the
     * dialog's delayed posts only fire through this.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the clicked view so a test can also check its label.
     */
    private static View click(RateDialogFragment dialog, int id) {
        View view = dialog.getView().findViewById(id);
        view.performClick();
        return view;
    }

    /**
     * Pops the oldest activity start recorded on the application, or null when none is queued;
     * each call consumes one.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void showsInEachTemplate() throws Exception {
        // Indexed by template minus one: a control that template's layout must hold, e.g. template
        // 6 must have the lottie view.
        int[] templateControls = {R.id.tv_rate, R.id.iv_close, R.id.tv_fb_title, R.id.tv_fb_title, R.id.tv_fb_title, R.id.rate_click_lottie_view};
        for (int template = 1; template <= 6; template++) {
            RateDialogFragment dialog = show("{\"template\": " + template + "}");
            assertTrue(dialog.getDialog().isShowing());
            assertEquals("Enjoying the VPN?", ((TextView) dialog.getView().findViewById(R.id.tv_rate_title)).getText().toString());
            assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.iv_star5).getVisibility());
            assertNotNull(dialog.getView().findViewById(templateControls[template - 1]));
            dialog.dismiss();
        }
    }

    @Test
    public void fiveStarsOpenTheStorePageWithTheHintOverIt() throws Exception {
        // Five stars under the default config go to the store, first through an ACDataActivity
        // start.
        click(show("{}"), R.id.iv_star5);
        idleFor(1000);

        Intent data = nextStarted();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        ACDataActivity store = Robolectric.buildActivity(ACDataActivity.class, data).setup().get();
        // Building ACDataActivity produces this second start, a market details URI, and finishes
        // itself.
        assertEquals("market://details?id=com.velvovia.vpn", nextStarted().getData().toString());
        assertTrue(store.isFinishing());

        // The hint is started only after a delay, so 2000 more ms run first.
        idleFor(2000);
        Intent hint = nextStarted();
        assertEquals(ACRateHintActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals(Arrays.asList("star 5", "dismiss"), calls);
        ACRateHintActivity hintActivity = Robolectric.buildActivity(ACRateHintActivity.class, hint).setup().get();
        hintActivity.findViewById(R.id.rate_hint).performClick();
        assertTrue(hintActivity.isFinishing());
    }

    @Test
    public void aLowRatingShowsTheFeedbackPanelWhoseButtonSendsFeedback() throws Exception {
        RateDialogFragment dialog = show("{}");
        // Two stars count as low under the default config, so the dialog stays and opens the
        // feedback panel.
        click(dialog, R.id.iv_star2);
        idleFor(1000);

        ImageView star = dialog.getView().findViewById(R.id.iv_star1);
        // The drawable is compared by the resource id Robolectric records it was created from.
        assertEquals(R.drawable.ic_star2_tmpl2, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
        assertEquals("Send feedback", ((TextView) click(dialog, R.id.tv_feedback_btn)).getText().toString());
        // Sending feedback fires feedback then dismiss, and no activity starts for a low rating.
        assertEquals(Arrays.asList("star 2", "feedback", "dismiss"), calls);
        assertNull(nextStarted());
    }

    @Test
    public void templateOnesRateButtonShowsTheFeedbackPanelForALowRating() throws Exception {
        RateDialogFragment dialog = show("{\"template\": 1}");
        click(dialog, R.id.iv_star2);
        click(dialog, R.id.tv_rate);
        idleFor(1000);

        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_area_feedback).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void anExcludedCountryRatesInTheStoreInstead() throws Exception {
        // The device's own country is excluded, so this run always takes the excluded path.
        String country = AccountHelper.getCountry(app());
        RateDialogFragment dialog = show(new JSONObject().put("template", 3)
                .put("excluded_countries", new JSONArray().put(country)).toString());
        click(dialog, R.id.iv_star1);
        idleFor(1000);

        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_feedback).getVisibility());
        // The panel still shows for one star, but its button reads Rate and opens ACDataActivity
        // instead of sending feedback.
        assertEquals("Rate", ((TextView) click(dialog, R.id.tv_feedback_btn)).getText().toString());
        assertEquals(ACDataActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleFor(3000);
        // Unlike the five-star path, no hint follows even after 3000 ms.
        assertNull(nextStarted());
        assertEquals(Arrays.asList("star 1", "dismiss"), calls);
    }

    @Test
    public void closeAndCancelDismissWithTheirCallbacks() throws Exception {
        RateDialogFragment close = show("{}");
        click(close, R.id.iv_close);
        RateDialogFragment cancel = show("{\"template\": 1}");
        click(cancel, R.id.tv_cancel);
        idleFor(100);

        // Close and cancel each fire their own callback then dismiss, and both fragments leave the
        // manager.
        assertEquals(Arrays.asList("close", "dismiss", "cancel", "dismiss"), calls);
        assertFalse(close.isAdded());
        assertFalse(cancel.isAdded());
    }

    @Test
    public void applyConfigTakesOnlyValidTemplatesAndPositiveValuesAndShowsAreCounted() throws Exception {
        long before = System.currentTimeMillis();
        // Template 7, threshold 0 and a negative back limit are all rejected, so defaults stay:
        // the close-button layout and a back_seconds_limit extra of 20.
        RateDialogFragment invalid = show("{\"template\": 7, \"positive_threshold\": 0, \"back_seconds_limit\": -1}");
        assertNotNull(invalid.getView().findViewById(R.id.iv_close));
        click(invalid, R.id.iv_star4);
        idleFor(1000);
        assertEquals(20, nextStarted().getIntExtra("back_seconds_limit", 0));

        RateDialogFragment valid = show("{\"template\": 1, \"positive_threshold\": 4, \"back_seconds_limit\": 30}");
        // Starts queued by the first dialog are cleared so only this dialog's are seen below.
        shadowOf(app()).clearNextStartedActivities();
        click(valid, R.id.iv_star4);
        idleFor(1000);
        // With threshold 4 and template 1, four stars start nothing while five start the store
        // with the configured 30.
        assertNull(nextStarted());
        click(valid, R.id.iv_star5);
        idleFor(1000);
        assertEquals(30, nextStarted().getIntExtra("back_seconds_limit", 0));

        // Two shows give a count of 2, and the first show's time lies between the test's start and
        // the last show's time.
        assertEquals(2, RatePrefs.getInt(app(), "rate_show_times"));
        long first = RatePrefs.getLong(app(), "new_show_millis");
        assertTrue(first >= before && first <= RatePrefs.getLong(app(), "last_show_millis"));
    }
}
