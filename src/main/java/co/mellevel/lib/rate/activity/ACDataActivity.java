package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.os.Bundle;

import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.rate.util.RatePrefs;

/**
 * Opens this app's page in the store and closes. The "back_seconds_limit" it is started with is
 * kept in RatePrefs.
 */
public class ACDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores 0 when the extra is absent.
        RatePrefs.saveInt(this, "back_seconds_limit", getIntent().getIntExtra("back_seconds_limit", 0));
        AdConfigUtils.openStore(this, getPackageName());
        // Finishes at once, so this activity never shows anything of its own.
        finish();
    }
}
