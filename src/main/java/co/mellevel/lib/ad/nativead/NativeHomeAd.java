/*
 * Serves a home ad picked from the remote config object "home_ad_config". load() runs the pick on
 * a single-thread executor. Entries whose package is installed, or whose content id has reached
 * its show_times count, are dropped. One of the rest is chosen at random, weighted by ratio, and
 * its fields are copied into this ad before its icon and image files are looked up on the UI
 * thread. registerView() wires clicks, logs a show event and counts shows per content id in
 * "ad.prefs", which a request clears after a day. The executor is shut down ten seconds after each
 * run and rebuilt on the next request.
 */
package co.mellevel.lib.ad.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.util.AccountHelper;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeHomeAd extends BaseAd {
    private String pkgName;
    private String iconName;
    private String imageName;
    private String clickUrl;
    private String contentId;
    /**
     * Public display string: "0" after reset(), and "1M" when the picked entry has no "download"
     * key.
     */
    public String downloadSize = "0";
    private String adId;
    /**
     * Show limit per content id. It is rewritten from each entry's "show_times" while filtering,
     * so after the loop it holds the value of the last entry checked.
     */
    private int showTimes = 2;

    /**
     * Both flags are written on the executor thread and read by callers on other threads, hence
     * volatile.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    /**
     * Held by requestAds() and shutdownTask so that creating, submitting to and shutting down the
     * executor never interleave.
     */
    private final Object lock = new Object();
    private ExecutorService executor;
    private Handler handler;
    private View adView;
    /**
     * When true, load() and reload() return at once and isReady() reports true.
     */
    private boolean disabled = false;
    /**
     * -1 when unset; FullHomeAd show and click events include layout_type only for other values.
     */
    public int layoutType;
    /**
     * Taken from the entry's "use_track_url"; for a package that is not installed, it chooses
     * openUrl over openStore in the click listener.
     */
    private boolean useTrackUrl = true;

    public NativeHomeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        // Handler() binds to the Looper of the constructing thread, so that thread must have one;
        // shutdownTask is posted to it.
        handler = new Handler();
        // reset() leaves contentId untouched, so after a reload the previously picked entry is
        // still left out of the candidates.
        reset();
    }

    @Override
    public void registerView(View view) {
        adView = view;
        // The root view gets the click listener directly; its descendants get it through the touch
        // hook.
        adView.setOnClickListener(clickListener);
        attachClickListener(adView);
        // Each call logs a show and bumps the counter, so registering twice counts two shows.
        trackShow();
    }

    private void trackShow() {
        notifyShown(this);

        Map<String, String> params = new HashMap<>();
        params.put("placement", getPlacement());
        params.put("content_id", contentId);
        // Placement and content id joined by a slash, for example "home/abc" for placement "home"
        // and content id "abc".
        params.put("stat", getPlacement() + "/" + contentId);
        if (this instanceof FullHomeAd && layoutType != -1) {
            params.put("layout_type", String.valueOf(layoutType));
        }
        String homeType = AdConfigUtils.getConfigString(context, "home_app_type");
        String event;
        if (!TextUtils.isEmpty(homeType)) {
            // With home_app_type "7" the event name becomes "sdk7_home_app_show".
            event = "sdk1011_home_app_show".replace("1011", homeType);
        } else {
            event = "sdk1011_home_app_show";
        }
        EventTracker.logEventWithParams(context, event, params);
        // Show counts are kept only for entries that have a content id; requestAds() compares them
        // with show_times.
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long start = prefs.getLong("pref_home_ad_show_time", 0);
            // Each content id is its own key, in the same file as the window start.
            int times = prefs.getInt(contentId, 0);
            times++;
            // After requestAds() has cleared the file, start reads 0, so the first show afterwards
            // opens a new day window by storing now along with the count.
            if (System.currentTimeMillis() - start > DateUtils.DAY_IN_MILLIS) {
                prefs.edit().putLong("pref_home_ad_show_time", System.currentTimeMillis()).putInt(contentId, times).apply();
            } else {
                prefs.edit().putInt(contentId, times).apply();
            }
        }
    }

    @Override
    public void registerView(View view, List<View> clickViews) {
        // Unlike the one-argument form, the root gets no click listener here. Only the listed
        // views and their descendants are wired, and if adView itself is listed, only its
        // descendants get the hook.
        this.adView = view;
        for (View clickView : clickViews) {
            attachClickListener(clickView);
        }
        //统计信息展示
        trackShow();
    }

    /**
     * Clears the listener too, so any listener set earlier must be set again after reload().
     */
    private void reset() {
        pkgName = null;
        iconName = null;
        imageName = null;
        adDesc = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        action = null;
        clickUrl = null;
        loading = false;
        loaded = false;
        adName = null;
        bannerUrl = null;
        videoUrl = null;
        imageLoaded = false;
        iconLoaded = false;
        rating = 0;
        downloadSize = "0";
        layoutType = -1;
        target = null;
        showTimes = 2;
        useTrackUrl = true;
    }

    /**
     * Walks the tree depth-first, children before their parent, and hooks every view except
     * adView.
     */
    public void attachClickListener(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                attachClickListener(((ViewGroup) view).getChildAt(i));
            }
        }
        // The root adView already got clickListener in registerView. Descendants receive it lazily
        // on their first ACTION_DOWN. The touch listener returns false, so the normal click still
        // fires.
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The hook is set on the captured view, which is v here, so the
                            // listener is in place before the click is dispatched on ACTION_UP.
                            view.setOnClickListener(clickListener);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Mirrors attachClickListener: it replaces the touch hook with a no-op and clears child click
     * listeners. The root adView is handled in release().
     */
    private void detachClickListeners(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                detachClickListeners(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view != adView) {
            // A no-op listener replaces the hook, so later touches no longer install
            // clickListener.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void release() {
        // A null adView means nothing is registered, so a repeated release() does nothing.
        if (adView != null) {
            adView.setOnClickListener(null);
            detachClickListeners(adView);
            // Cleared only after the walk, because detachClickListeners compares each view with
            // adView to skip the root.
            adView = null;
        }
    }

    @Override
    public void reload() {
        // When disabled, the current pick stays as it is.
        if (disabled) return;
        reset();
        load();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        AdManager.initialized = disabled;
    }

    @Override
    public String getType() {
        return "native_home";
    }

    @Override
    public String getId() {
        return adId;
    }

    @Override
    public void load() {
        // Once loaded, load() does nothing; reload() is the only path to a new pick, because it
        // calls reset() first.
        if (disabled || loaded) return;

        // Set before the asynchronous request. The worker sets it back to false when it finishes,
        // whether or not an entry was picked.
        loading = true;
        requestAds();

        // These events and counters are logged on every call that gets past the early return,
        // before the worker has picked anything.
        AdConfigUtils.logAdEvent(context, "sdk100_load_", getPlacement(), getType());
        Map<String, String> params = new HashMap<>();
        params.put("country", AccountHelper.getCountry(context));
        EventTracker.logEventWithParams(context, "sdk100_ad_user", params);
        AdConfigUtils.recordAdRequest(context);
    }

    private void requestAds() {
        synchronized (lock) {
            // A shut-down executor rejects tasks, so a new one is built after shutdownTask has
            // run.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancels the shutdown posted by the previous run, so the executor is not shut
                    // down while this task works; a new one is posted at the end.
                    handler.removeCallbacks(shutdownTask);

                    SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long start = prefs.getLong("pref_home_ad_show_time", 0);
                    // When the window start is more than a day old, or absent, every show count is
                    // wiped along with the start, so all entries become eligible again.
                    if (System.currentTimeMillis() - start > DateUtils.DAY_IN_MILLIS) {
                        prefs.edit().clear().apply();
                    }

                    // A null config skips straight to the end with nothing loaded.
                    JSONObject allConfig = RemoteConfigManager.getRemoteConfig("home_ad_config");
                    if (allConfig != null) {
                        try {
                            // Runs before the pick and prunes cached pictures against the lists of
                            // every placement.
                            cleanUnusedPics(allConfig);
                            String placementName = getPlacement();
                            JSONArray array;
                            // A placement with its own key uses that list, otherwise the shared
                            // "home_ad" list. getJSONArray throws when "home_ad" is missing too,
                            // and the catch below then leaves loaded false.
                            if (!TextUtils.isEmpty(placementName) && allConfig.has(placementName)) {
                                array = allConfig.getJSONArray(placementName);
                            } else {
                                array = allConfig.getJSONArray("home_ad");
                            }
                            JSONArray availableAds = new JSONArray();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String pkg = object.optString("app_pkg_name");
                                //排除已安装的应用广告
                                if (!TextUtils.isEmpty(pkg) && AdConfigUtils.isInstalled(context, pkg)) {
                                    continue;
                                }

                                String id = object.optString("content_id");
                                // Uses each entry's own limit: with show_times 3 and a stored
                                // count of 3 the entry is skipped, and with a count of 2 it stays.
                                showTimes = object.optInt("show_times", 2);
                                if (!TextUtils.isEmpty(id)) {
                                    int times = prefs.getInt(id, 0);
                                    if (times >= showTimes) {
                                        continue;
                                    }
                                }
                                availableAds.put(object);
                            }

                            // This branch returns early, so it repeats the loading reset and the
                            // shutdown post from the end of the task.
                            if (availableAds.length() == 0) {
                                loading = false;
                                handler.postDelayed(shutdownTask, 10000);
                                return;
                            }
                            // The current contentId is left out, so a refresh tries to move to a
                            // different entry. If it was the only one left, candidates is empty
                            // and nothing is applied.
                            JSONArray candidates = new JSONArray();
                            int ratioSum = 0;
                            for (int i = 0; i < availableAds.length(); i++) {
                                JSONObject object = availableAds.getJSONObject(i);
                                String cid = object.optString("content_id");
                                // On the first load contentId is null, which matches no entry id,
                                // so every available entry is a candidate.
                                if (!TextUtils.equals(contentId, cid)) {
                                    // Entries without a ratio weigh 100, the same default the pick
                                    // loop uses, so the sum and the cumulative ratios agree.
                                    int ratio = object.optInt("ratio", 100);
                                    ratioSum += ratio;
                                    candidates.put(object);
                                }
                            }
                            // Weighted pick: pivot is in [0, ratioSum) and the cumulative ratio is
                            // compared with <. With ratios 100 and 50, pivot 0..99 picks the
                            // first and 100..149 the second. When ratioSum is 0 or less, pivot is
                            // 0 and no entry is picked.
                            Random random = new Random(System.currentTimeMillis());
                            int pivot = ratioSum <= 0 ? 0 : random.nextInt(ratioSum);
                            int ratio = 0;
                            for (int i = 0; i < candidates.length(); i++) {
                                JSONObject object = candidates.getJSONObject(i);
                                int ratioItem = object.optInt("ratio", 100);
                                ratio += ratioItem;
                                if (pivot < ratio) {
                                    // applyConfig runs on the executor thread; the fields it sets
                                    // are read later from the UI thread.
                                    applyConfig(object);
                                    // loaded is set before any picture is cached, which is why
                                    // isReady() also checks iconLoaded and imageLoaded.
                                    loaded = true;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cacheIcon();
                                            cacheImage();
                                        }
                                    });
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Also reached when the config is null, when nothing was picked, or when
                    // parsing threw; loaded then stays false.
                    loading = false;
                    // The executor is kept for ten seconds, so a request made within that time
                    // reuses it.
                    handler.postDelayed(shutdownTask, 10000);
                }
            });
        }
    }

    /**
     * Copies one config entry into the ad. Missing strings become "" through optString; rating
     * defaults to 4.5, download to "1M", layout_type to -1 and use_track_url to true.
     */
    private void applyConfig(JSONObject object) {
        pkgName = object.optString("app_pkg_name");
        iconName = object.optString("icon_name");
        imageName = object.optString("image_name");
        adName = object.optString("ad_name");
        adDesc = object.optString("ad_desc");
        iconUrl = object.optString("icon_url");
        imageUrl = object.optString("image_url");
        action = object.optString("action");
        clickUrl = object.optString("ad_click");
        contentId = object.optString("content_id");
        rating = (float) object.optDouble("rating", 4.5);
        downloadSize = object.optString("download", "1M");
        layoutType = object.optInt("layout_type", -1);
        useTrackUrl = object.optBoolean("use_track_url", true);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isReady() {
        if (disabled) {
            return true;
        }
        //icon和大图都没有则不显示
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        //如果没有icon，不是FullHomeAd，而且图片是竖形的，就不显示
        if (!(this instanceof FullHomeAd)
                && TextUtils.isEmpty(iconUrl) && imageLoaded && imageBitmap != null
                && (float) imageBitmap.getWidth() / imageBitmap.getHeight() < 0.85f) {
            return false;
        }

        // Starts from loaded, then requires each picture whose URL is set to be cached. With both
        // URLs set but only the icon cached, the result is false.
        boolean isReady = loaded;
        //有大图时需要大图已缓存
        if (isReady && !TextUtils.isEmpty(imageUrl)) {
            isReady = imageLoaded;
        }
        //有icon时需要icon已缓存
        if (isReady && !TextUtils.isEmpty(iconUrl)) {
            isReady = iconLoaded;
        }

        if (isReady) {
            // The ready event is logged on every call that finds the ad ready while the stored
            // last_home_ad_loaded time is not today.
            long time = AdConfigUtils.getPrefs(context).getLong("last_home_ad_loaded", 0);
            if (!DateUtils.isToday(time)) {
                EventTracker.logEvent(context, "sdk101_home_app_ready_to_show");
            }
        }

        return isReady;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void cacheIcon() {
        // Nothing is cached without both a name and a URL, and iconLoaded then stays false.
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }
        // Icons and images share the pic folder in the cache dir, the same folder cleanUnusedPics
        // prunes.
        String folderName = context.getCacheDir().getPath() + "/pic/";
        String fileName = folderName + iconName;
        File iconCache = new File(fileName);
        // A file already on disk is decoded at once and marks the icon loaded without calling
        // loadIconCached.
        if (iconCache.exists()) {
            iconLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(fileName);
        } else {
            // mkdirs creates the pic folder on first use; its false result when the folder already
            // exists is ignored.
            new File(folderName).mkdirs();
            loadIconCached(fileName);
            // The failure listener is installed only on this path, not when the file was already
            // on disk.
            ensureCacheListener();
        }
    }

    /**
     * Installs a failure listener only when no target is set, so any existing target is kept.
     */
    private synchronized void ensureCacheListener() {
        if (target == null) {
            target = new AdListenerAdapter() {
                @Override
                public void onAdFailed() {
                    super.onAdFailed();
                    // A failure wipes the pick through reset(), which also sets target back to
                    // null.
                    reset();
                }
            };
        }
    }

    private void cacheImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        String folderName = context.getCacheDir().getPath() + "/pic/";
        String fileName = folderName + imageName;
        File imageCache = new File(fileName);
        if (imageCache.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(fileName);
                imageLoaded = true;
            } catch (OutOfMemoryError error) {
                imageLoaded = false;
                EventTracker.logEventWithValue(context, "load_big_image_file_exception", imageName);
            }
        } else {
            new File(folderName).mkdirs();
            loadImageCached(fileName);
            ensureCacheListener();
        }
    }

    /**
     * Deletes the files in the pic folder that no entry in any placement list names.
     */
    private void cleanUnusedPics(JSONObject allConfig) {
        //收集所有配置中的广告项
        JSONArray allComponents = new JSONArray();
        // Every key is visited; values that are not arrays give null from optJSONArray and are
        // skipped.
        Iterator keys = allConfig.keys();
        while (keys.hasNext()) {
            Object o = keys.next();
            JSONArray array = allConfig.optJSONArray(o.toString());
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    allComponents.put(array.get(i));
                } catch (JSONException e) {
                }
            }
        }

        String folderName = context.getCacheDir().getPath() + "/pic/";
        File folder = new File(folderName);
        File[] files = folder.listFiles();
        List<String> usedComponents = new ArrayList<>();
        // With a missing or empty folder there is nothing to prune; listFiles returns null when
        // the folder does not exist.
        if (files != null && files.length > 0) {
            for (int i = 0; i < allComponents.length(); i++) {
                try {
                    JSONObject object = allComponents.getJSONObject(i);
                    String pkg = object.optString("app_pkg_name");
                    //已安装应用的图片不保留
                    if (!TextUtils.isEmpty(pkg) && AdConfigUtils.isInstalled(context, pkg)) {
                        continue;
                    }
                    String icon = object.optString("icon_name");
                    String image = object.optString("image_name");
                    //如果不存在的保存
                    if (!TextUtils.isEmpty(icon) && usedComponents.indexOf(icon) == -1) {
                        usedComponents.add(icon);
                    }
                    if (!TextUtils.isEmpty(image) && usedComponents.indexOf(image) == -1) {
                        usedComponents.add(image);
                    }
                } catch (Exception e) {
                }
            }

            for (File file : files) {
                String name = file.getName();
                boolean isUsed = false;
                for (String componentName : usedComponents) {
                    // Matching is by substring: a file named "icon_a.png.tmp" is kept while
                    // "icon_a.png" is in use. If no entry names any picture, every file is
                    // deleted.
                    if (name.contains(componentName)) {
                        isUsed = true;
                        break;
                    }
                }
                if (!isUsed) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Shared by the root view and, through the touch hook, by every wired descendant.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With neither a package nor a click URL, the click is ignored and nothing is logged.
            if (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(clickUrl)) {
                return;
            }
            //如果应用已经安装则直接打开
            if (!TextUtils.isEmpty(pkgName) && AdConfigUtils.isInstalled(context, pkgName)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                // getLaunchIntentForPackage returns null for a package with no launcher entry. In
                // that case nothing opens, but the click is still reported below.
                if (launchIntent != null) {
                    // NEW_TASK is required when an activity is started from a context that is not
                    // an Activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            } else if (!TextUtils.isEmpty(pkgName)) {
                // Records the click time under the package name, and the content id under the name
                // plus "_id", before leaving the app.
                AdConfigUtils.getPrefs(context)
                        .edit()
                        .putLong(pkgName, System.currentTimeMillis())
                        .putString(pkgName + "_id", contentId)
                        .apply();
                if (useTrackUrl) {
                    AdConfigUtils.openUrl(context, clickUrl);
                } else {
                    AdConfigUtils.openStore(context, pkgName);
                }
            } else {
                // Only reached when pkgName is empty, so the check at the top guarantees that
                // clickUrl is set here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            //统计信息点击
            notifyClicked(NativeHomeAd.this);

            Map<String, String> params = new HashMap<>();
            params.put("placement", getPlacement());
            params.put("content_id", contentId);
            params.put("stat", getPlacement() + "/" + contentId);
            if (NativeHomeAd.this instanceof FullHomeAd && layoutType != -1) {
                params.put("layout_type", String.valueOf(layoutType));
            }
            String homeType = AdConfigUtils.getConfigString(context, "home_app_type");
            String event;
            if (!TextUtils.isEmpty(homeType)) {
                event = "sdk1011_home_app_click".replace("1011", homeType);
            } else {
                event = "sdk1011_home_app_click";
            }
            EventTracker.logEventWithParams(context, event, params);

            // target is informed only when one is set.
            if (target != null) {
                target.onAdClicked();
            }
        }
    };

    /**
     * Posted after every worker run and removed when a new run starts, so it fires only after ten
     * seconds without a new run starting.
     */
    private Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                    executor = null;
                }
            }
        }
    };
}
