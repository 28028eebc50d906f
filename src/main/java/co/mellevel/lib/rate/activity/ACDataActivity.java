package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.mellevel.lib.rate.util.RatePrefs;

/**
 * Opens this app's page in the store (the market app, else the store's web page) and closes. The
 * "back_seconds_limit" it is started with is kept in RatePrefs.
 */
public class ACDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatePrefs.saveInt(this, "back_seconds_limit", getIntent().getIntExtra("back_seconds_limit", 0));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        finish();
    }
}
