package com.velvovia.vpn.app;

import static co.mellevel.lib.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.HomeAdActivity;

import com.velvovia.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app on this machine's stand-ins, opens MainActivity, performs the
 * taps named in -Dtaps (connect, disconnect, diagnose, home_ad: the featured app's page, rate:
 * the rate dialog), and after the start and each tap prints
 * what the screen shows and saves it as target/start-N-TAP.png. Not part of the test run; the
 * Maven profile "start" runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    private MainActivity activity;
    /**
     * Counts the saved shots, so the files are numbered in the order taken.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        try (AppStage stage = new AppStage()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            stage.awaitApiServers(activity.findViewById(R.id.nodes));
            show("start", activity.getWindow().getDecorView());
            // An unset property yields "", and split gives one empty entry, which case "" skips.
            // Spaces around entries are trimmed.
            for (String tap : System.getProperty("taps", "").split(",")) {
                switch (tap.trim()) {
                    case "":
                        continue;
                    case "connect":
                        activity.findViewById(R.id.connect).performClick();
                        await(() -> text(R.id.state).startsWith(activity.getString(R.string.state_connected)), 30000);
                        break;
                    case "disconnect":
                        // The same button disconnects when connected; the wait is for the exact
                        // disconnected text.
                        activity.findViewById(R.id.connect).performClick();
                        await(() -> text(R.id.state).equals(activity.getString(R.string.state_disconnected)), 30000);
                        break;
                    case "diagnose":
                        activity.findViewById(R.id.diagnose).performClick();
                        await(() -> text(R.id.diagnose_result).startsWith("Download speed"), 30000);
                        break;
                    case "home_ad":
                        // The featured ad must be loaded before its button starts HomeAdActivity.
                        // The started intent is then built into that activity so it can be
                        // captured.
                        await(() -> AdManager.fetchAdOfType("home_full", "full_home") != null, 30000);
                        activity.findViewById(R.id.home_ad).performClick();
                        Activity page = Robolectric.buildActivity(HomeAdActivity.class,
                                shadowOf(activity).getNextStartedActivity()).setup().get();
                        show(tap.trim(), page.getWindow().getDecorView());
                        page.onBackPressed();
                        // continue skips the main-window shot, since this tap already saved the
                        // page.
                        continue;
                    case "rate":
                        activity.findViewById(R.id.rate).performClick();
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate");
                        // The dialog draws in its own window, so that window's decor view is
                        // captured.
                        show(tap.trim(), dialog.getDialog().getWindow().getDecorView());
                        dialog.dismiss();
                        continue;
                    default:
                        // Any other name stops the run and lists the accepted taps.
                        throw new IllegalArgumentException("unknown tap " + tap + "; taps: connect, disconnect, diagnose, home_ad, rate");
                }
                show(tap.trim(), activity.getWindow().getDecorView());
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Prints the step heading and visible texts, then draws root into an ARGB bitmap at its
     * laid-out size and writes it as a PNG under target. Drawing real pixels needs the NATIVE
     * graphics mode set on the class, and a root with zero width or height would make createBitmap
     * throw.
     */
    private void show(String step, View root) throws Exception {
        System.out.println("== " + step + " ==");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + (shots++) + "-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE cuts off its whole subtree, and
     * each non-empty TextView's text is printed in child order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
