package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import co.mellevel.lib.rate.R;

/**
 * The hint shown over the store page: which stars to tap. A tap anywhere closes it.
 */
public class ACRateHintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);
        // Closing reveals the store page underneath again.
        findViewById(R.id.rate_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
