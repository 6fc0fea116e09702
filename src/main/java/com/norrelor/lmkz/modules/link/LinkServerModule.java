/*
 * Lets JavaScript launch another installed app by package name, using the package manager's launch
 * intent. The promise resolves with an empty string when the app starts, or rejects with a message
 * naming appName when no intent exists.
 */
package com.norrelor.lmkz.modules.link;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LinkServerModule extends ReactContextBaseJavaModule {

    public LinkServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LinkServer";
    }

    @ReactMethod
    public void startWithPackageName(String appName, String packageName, Promise promise) {

        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity.
        Intent intent = getCurrentActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            getCurrentActivity().startActivity(intent);
            promise.resolve("");
        } else {
            promise.reject(new Throwable("【" + appName + "】还未安装，无法启动"));
        }
    }

}
