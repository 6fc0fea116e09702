/*
 * Exposes banner ad controls to React Native under the name "AdBanner". Each method hands its work
 * to AdBannerHolder. create remembers the activity in a weak reference, and hide and show fall
 * back to that activity when there is no current one. create, hide and show post their runnables
 * to the UI thread.
 */
package com.norrelor.living.modules.admob;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.ref.WeakReference;

public class AdBannerModule extends ReactContextBaseJavaModule {

  public AdBannerModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "AdBanner";
  }

  @ReactMethod
  public void create(String _props, String _appId) {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      // A weak reference does not keep the activity alive after it is destroyed.
      AdBannerHolder.activityRef = new WeakReference<>(activity);
      activity.runOnUiThread(new AdBannerHolder.CreateRunnable(activity, _props, _appId));
    }
  }

  @ReactMethod
  public void destory() {
    // getCurrentActivity may return null here; the call passes it on as is.
    AdBannerHolder.destroy(getCurrentActivity());
  }

  @ReactMethod
  public void hide() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      // Falls back to the activity stored by the last create call.
      activity = AdBannerHolder.activityRef.get();
    }
    if (activity != null) {
      activity.runOnUiThread(new AdBannerHolder.HideRunnable());
    }
  }

  @ReactMethod
  public void pause() {
    AdBannerHolder.pause(getCurrentActivity());
  }

  @ReactMethod
  public void resume() {
    AdBannerHolder.resume(getCurrentActivity());
  }

  @ReactMethod
  public void show() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      activity = AdBannerHolder.activityRef.get();
    }
    if (activity != null) {
      activity.runOnUiThread(new AdBannerHolder.ShowRunnable());
    }
  }

}
