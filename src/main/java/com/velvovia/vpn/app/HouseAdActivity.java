/*
 * Looks up one house ad by package name and binds it to the screen. The clicked flag links the
 * button's handler to onResume, which reports the install and closes the screen once the user
 * returns with the app present. An unknown package closes the screen before any layout is set.
 */
package com.velvovia.vpn.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.image.ImageCallback;
import co.mellevel.lib.ad.image.ImageLoader;

import com.velvovia.vpn.R;
import com.velvovia.vpn.ads.HouseAdManager;
import com.velvovia.vpn.ads.HouseAdManager.HouseAd;

/**
 * Shows the house ad of the "package" extra (house, start, error or speed test ad): its icon,
 * name, picture and text, and a button that opens its download or store page. Reports the show,
 * the click and, back from the store with the app installed, the install.
 */
public class HouseAdActivity extends AppCompatActivity {

    private HouseAd ad;
    private String scene;
    /**
     * Set only by a tap on the install button, so onResume reports an install only after such a
     * tap. It also keeps onResume away from ad when no ad was found.
     */
    private boolean clicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("package");
        scene = getIntent().getStringExtra("scene");
        // The four configs are checked in this order and the first matching package wins. Null
        // configs are skipped, and a null extra matches only a config whose packageName is also
        // null.
        for (HouseAd candidate : new HouseAd[] {HouseAdManager.getHouseAdConfig(), HouseAdManager.getStartAdConfig(),
                HouseAdManager.getErrorAdConfig(), HouseAdManager.getSpeedTestConfig()}) {
            if (candidate != null && TextUtils.equals(candidate.packageName, packageName)) {
                ad = candidate;
                break;
            }
        }
        if (ad == null) {
            // With no match, the screen finishes before the layout is set, so nothing is shown or
            // reported.
            finish();
            return;
        }
        setContentView(R.layout.activity_house_ad);
        ((TextView) findViewById(R.id.house_ad_name)).setText(ad.name);
        ((TextView) findViewById(R.id.house_ad_text)).setText(ad.adText);
        showImage(ad.iconUrl, findViewById(R.id.house_ad_icon));
        showImage(ad.picUrl, findViewById(R.id.house_ad_picture));
        Button install = findViewById(R.id.house_ad_install);
        install.setText(ad.buttonText);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                ad.onClick(scene);
            }
        });
        // The show is reported once per onCreate, after every view is bound and the click handler
        // is set.
        ad.reportShown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clicked is tested first, so ad is read only after a tap has happened.
        if (clicked && ad.isInstalled()) {
            HouseAd.reportInstall(ad.packageName);
            finish();
        }
    }

    /**
     * A null or empty url leaves the view as laid out. A failed load does the same, since onFailed
     * does nothing.
     */
    private void showImage(String url, final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.loadInto(this, url, new ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(Exception err) {
            }
        });
    }
}
