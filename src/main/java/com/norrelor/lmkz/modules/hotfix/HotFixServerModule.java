/*
 * Exposes "HotFixServer" to JavaScript with one method that runs an UpdateTask, built from the
 * current activity, on a new background thread; the call returns at once and reports nothing back.
 */
package com.norrelor.lmkz.modules.hotfix;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.lmkz.util.bundle.UpdateTask;

public class HotFixServerModule extends ReactContextBaseJavaModule {

    public HotFixServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "HotFixServer";
    }

    @ReactMethod
    public void mergePatAndAsset() {
        Activity activity = getCurrentActivity();
        new Thread(new UpdateTask(activity)).start();
    }
}
