/*
 * Shows and hides one full-screen, non-cancelable dialog with the launch layout over an activity,
 * doing both on that activity's UI thread. show keeps the activity in a weak reference so that a
 * hide without an activity can still find it. The dialog field is shared by both steps.
 */
package com.norrelor.lmkz.modules.splash;

import android.app.Activity;
import android.app.Dialog;

import com.norrelor.living.R;

import java.lang.ref.WeakReference;

/** 启动画面: 覆盖在Activity上的全屏对话框 */
public final class SplashScreen {
    public static WeakReference<Activity> activity;
    private static Dialog dialog;

    public static void show(final Activity activity) {
        SplashScreen.activity = new WeakReference<>(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the activity is finishing nothing is shown, and a later hide finds no
                // dialog.
                if (!activity.isFinishing()) {
                    dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.launch_screen);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
    }

    public static void hide(Activity activity) {
        // A null argument falls back to the activity of the last show. If show never ran, or that
        // activity has been collected, hide has nowhere to post and returns.
        if (activity == null && SplashScreen.activity != null) {
            activity = SplashScreen.activity.get();
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cleared even when nothing was showing, so each show builds a new dialog.
                dialog = null;
            }
        });
    }
}
