/*
 * The send button hands the edited text to send, which builds the JSON body on the main thread and
 * posts it through JsonHttpClient on TaskExecutor. The outcome comes back to the UI thread as a
 * toast. On success the activity closes; on failure it stays open so the user can send again.
 */
package co.mellevel.lib.fb.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.util.ApiUrls;
import co.mellevel.lib.vip.R;

import com.velvovia.vpn.diagnose.TaskExecutor;

import org.json.JSONObject;

/**
 * Lets the user write to support: the text starts as "default_expand_item", and is posted with
 * the user's "user_id" and "token" and the "fb_source" to the gateway's /feedback/.
 */
public class ACFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final EditText text = findViewById(R.id.feedback_text);
        text.setText(getIntent().getStringExtra("default_expand_item"));
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(text.getText().toString());
            }
        });
    }

    private void send(String content) {
        final JSONObject feedback = new JSONObject();
        try {
            // Missing extras give 0 for the numeric fields and null for the token.
            feedback.put("user_id", getIntent().getIntExtra("user_id", 0));
            feedback.put("token", getIntent().getStringExtra("token"));
            feedback.put("fb_source", getIntent().getIntExtra("fb_source", 0));
            feedback.put("content", content);
        } catch (Exception e) {
            // If the body cannot be built, nothing is sent and no message is shown.
            return;
        }
        // The endpoint is the gateway base from ApiUrls with /feedback/ appended.
        final String url = ApiUrls.getBaseUrl() + "/feedback/";
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean sent;
                // Any exception from post counts as a failure; the response body is not read.
                try {
                    JsonHttpClient.getInstance().post(url, feedback);
                    sent = true;
                } catch (Exception e) {
                    sent = false;
                }
                final boolean done = sent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ACFeedbackActivity.this, done ? R.string.feedback_sent : R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                        // Closing only on success keeps the typed text for another try.
                        if (done) finish();
                    }
                });
            }
        });
    }
}
