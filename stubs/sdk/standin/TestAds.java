// Shared by the ad-service stand-ins (Google Mobile Ads, Audience Network, CloudTech, Mobvista):
// the plain test ad's pictures, each a small solid PNG written once under the cache dir and
// handed out as a file URL, and the page a full-screen test ad shows. Nothing is fetched.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestAds {

    /** A width x height picture in one colour; icons square, images landscape. */
    public static String imageUrl(Context context, String name, int width, int height, int color) {
        File file = new File(context.getCacheDir(), "test-ads/" + name + ".png");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return file.toURI().toString();
    }

    /** A test ad's text, dark on light; a tap on it is the ad's click. */
    public static TextView label(Context context, String text, View.OnClickListener click) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.rgb(255, 243, 224));
        label.setTextColor(Color.BLACK);
        label.setOnClickListener(click);
        return label;
    }

    /** What a shown full-screen test ad does on a tap and when it is closed. */
    public interface FullScreen {
        void onClicked();

        void onClosed();
    }

    private static FullScreen showing;

    /** Opens the full-screen test ad page with the text; its tap and close go to the ad. */
    public static void show(Context context, String text, FullScreen ad) {
        showing = ad;
        context.startActivity(new Intent(context, Page.class).putExtra("text", text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The full-screen test ad: its text on a plain background; declared in the manifest. */
    public static class Page extends Activity {
        private FullScreen ad;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ad = showing;
            setContentView(label(this, getIntent().getStringExtra("text"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.onClicked();
                }
            }));
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            ad.onClosed();
        }
    }
}
