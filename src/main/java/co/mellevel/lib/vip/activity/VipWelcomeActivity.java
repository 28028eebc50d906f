/*
 * Shows a welcome message chosen by the boolean "free_vip" extra and closes the screen when its OK
 * button is tapped.
 */
package co.mellevel.lib.vip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.vip.R;

/**
 * Welcomes a new VIP: one given free days ("free_vip") or one who just paid.
 */
public class VipWelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_welcome);
        // A missing extra reads as false, so a launch without it gets the paid wording.
        boolean freeVip = getIntent().getBooleanExtra("free_vip", false);
        ((TextView) findViewById(R.id.vip_welcome_message))
                .setText(freeVip ? R.string.vip_welcome_free : R.string.vip_welcome_paid);
        findViewById(R.id.vip_welcome_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
