/*
 * Holds the single banner AdView and the last Activity in static fields shared with
 * AdBannerModule, and runs resume, pause and destroy on that banner. Each method falls back to the
 * remembered Activity when given null, returns silently when none is left, and posts its work to
 * that Activity's UI thread, where the view is touched. Every posted task checks adView for null,
 * so calls before create or after destroy do nothing.
 */
package com.norrelor.app.modules.admob;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public final class AdBannerHelper {
    static AdView adView;
    /**
     * Weak so the helper does not keep a finished Activity alive; it stays empty until create
     * stores one.
     */
    static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static void resume(Activity activity) {
        if (activity == null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return; // 没有可用的Activity，就不做操作
        }
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null) {
                            adView.resume();
                        }
                    }
                });
    }

    public static void pause(Activity activity) {
        if (activity == null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return; // 没有可用的Activity，就不做操作
        }
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null) {
                            adView.pause();
                        }
                    }
                });
    }

    public static void destroy(Activity activity) {
        if (activity == null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return; // 没有可用的Activity，就不做操作
        }
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null) {
                            ((ViewGroup) (adView.getParent())).removeView(adView);
                            adView.destroy();
                            // Clearing the field turns later resume, pause, show, hide and destroy
                            // calls into no-ops until create builds a new banner.
                            adView = null;
                        }
                    }
                });
    }
}
