/*
 * Native module AdBanner lets JavaScript build, show, hide, pause, resume and tear down one AdMob
 * banner at the bottom of the screen. create remembers the current Activity in AdBannerHelper and
 * takes down any earlier banner. Then, on the UI thread, it initializes MobileAds, builds the
 * AdView, adds it over the Activity's content and loads an ad. The other methods act on the banner
 * stored in AdBannerHelper, falling back to the remembered Activity when none is current.
 */
package com.norrelor.app.modules.admob;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

/** AdMob的Banner广告 */
public class AdBannerModule extends ReactContextBaseJavaModule {

    public AdBannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    // 获取模块名，提供下层的JavaScript进行方法访问
    @Override
    public String getName() {
        return "AdBanner";
    }

    @ReactMethod
    public void create(final String appId, final String adUnitId) {
        // Nothing happens when no Activity is current, since the banner is attached to that
        // Activity's window.
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        AdBannerHelper.activityRef = new WeakReference<>(currentActivity);
        // A banner from an earlier create() is taken down before the new one is made.
        AdBannerHelper.destroy(currentActivity);
        // runOnUiThread from the same thread runs or queues the destroy task before this one, so
        // the old banner is removed before the new one is added.
        currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The Activity may finish between posting and running this task; adding a
                        // view to it is then skipped.
                        if (currentActivity.isFinishing()) {
                            return; // 如果Activity已结束，就不做操作
                        }
                        MobileAds.initialize(currentActivity, appId);
                        AdBannerHelper.adView = new AdView(currentActivity);
                        AdBannerHelper.adView.setAdSize(AdSize.BANNER);
                        AdBannerHelper.adView.setAdUnitId(adUnitId);
                        WindowManager windowManager = currentActivity.getWindowManager();
                        final DisplayMetrics displayMetrics = new DisplayMetrics();
                        windowManager
                                .getDefaultDisplay()
                                .getMetrics(displayMetrics); // 获取Activity Window的界面大小
                        float density = displayMetrics.density;
                        // The banner is 320 by 50 dp converted to pixels by the screen density; at
                        // density 2.0 that is 640 by 100 px, with a 20 px bottom margin set below.
                        FrameLayout.LayoutParams lp =
                                new FrameLayout.LayoutParams(
                                        (int) (320 * density), (int) (50 * density));
                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        lp.bottomMargin = (int) (density * 10);
                        // addContentView places the banner in a layer over the existing content,
                        // centered at the bottom of the window.
                        currentActivity.addContentView(AdBannerHelper.adView, lp);
                        AdRequest adRequest =
                                new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                        AdBannerHelper.adView.loadAd(adRequest);
                    }
                });
    }

    @ReactMethod
    public void destory() {
        // The current Activity may be null here; AdBannerHelper.destroy then falls back to the
        // remembered one.
        Activity currentActivity = getCurrentActivity();
        AdBannerHelper.destroy(currentActivity);
    }

    @ReactMethod
    public void resume() {
        Activity currentActivity = getCurrentActivity();
        AdBannerHelper.resume(currentActivity);
    }

    @ReactMethod
    public void pause() {
        Activity currentActivity = getCurrentActivity();
        AdBannerHelper.pause(currentActivity);
    }

    @ReactMethod
    public void show() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            currentActivity = AdBannerHelper.activityRef.get();
        }
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (AdBannerHelper.adView != null) {
                            AdBannerHelper.adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @ReactMethod
    public void hide() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            currentActivity = AdBannerHelper.activityRef.get();
        }
        if (currentActivity == null) {
            return;
        }
        currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (AdBannerHelper.adView != null) {
                            // GONE rather than INVISIBLE, so the hidden banner takes no layout
                            // space; show makes it VISIBLE again.
                            AdBannerHelper.adView.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
