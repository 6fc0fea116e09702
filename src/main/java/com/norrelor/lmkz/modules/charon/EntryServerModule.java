/*
 * Gives JavaScript the "EntryServer" module, which reads and writes strings in the MainApplication
 * cache and reports the value of ServerState.getState. It also exports the application's
 * configuration fields as a map and starts WebService or ReleaseActivity from the current
 * activity. getRequest and getService do the same lookup, so a value stored with setRequest can be
 * read through either one. The methods that start a service or an activity build their intents
 * from getCurrentActivity at call time, so they need an activity to be attached.
 */
package com.norrelor.lmkz.modules.charon;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.norrelor.living.MainApplication;
import com.norrelor.lmkz.ReleaseActivity;
import com.norrelor.lmkz.service.WebService;

public class EntryServerModule extends ReactContextBaseJavaModule {

    public EntryServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EntryServer";
    }

    @ReactMethod
    public void getRequest(String key, Promise promise) {
        MainApplication application = MainApplication.getInstance();
        // The cached value is resolved as is, so a key that was never set resolves to whatever
        // getCached returns for it.
        String ret = application.getCached(key);
        promise.resolve(ret);
    }

    @ReactMethod
    public void setRequest(String key, String value) {
        MainApplication application = MainApplication.getInstance();
        application.putCached(key, value);
    }

    @ReactMethod
    public void getService(String key, Promise promise) {
        MainApplication application = MainApplication.getInstance();
        // Same lookup as getRequest, so both methods read from one shared cache.
        String ret = application.getCached(key);
        promise.resolve(ret);
    }

    @ReactMethod
    public void doConnect(String url) {
        Activity activity = getCurrentActivity();
        // The intent is built against whichever activity is current when the call arrives.
        Intent intent = new Intent(activity, WebService.class);
        // WebService gets its command code and target URL only through these two extras.
        intent.putExtra("web_cmd", 101);
        intent.putExtra("web_url", url);
        activity.startService(intent);
    }

    @ReactMethod
    public void getState(Callback callback) {
        String state = ServerState.getState();
        // Follows the error-first callback convention: the first argument is null for "no error"
        // and the state comes second.
        callback.invoke(null, state);
    }

    @ReactMethod
    public void getStateEx(final Promise promise) {
        String state = ServerState.getState();
        // Same value as getState, delivered through a promise instead of a callback.
        promise.resolve(state);
    }

    @ReactMethod
    public void getConfig(final Promise promise) {
        MainApplication application = MainApplication.getInstance();

        // The map is a snapshot of the application's public fields at call time, so later changes
        // to those fields need another getConfig call to reach JavaScript.
        WritableMap config = new WritableNativeMap();
        config.putString(ServerState.ConfigKey.EXEC_PID.toString(), application.execPid);
        config.putString(ServerState.ConfigKey.PUBLIC_KEY.toString(), application.publicKey);
        config.putString(ServerState.ConfigKey.PRIVATE_KEY.toString(), application.privateKey);
        config.putString(ServerState.ConfigKey.EXEC_SERVER.toString(), application.execServer);
        config.putString(ServerState.ConfigKey.EXEC_PORT.toString(), application.execPort);
        config.putString(ServerState.ConfigKey.VERSION_CODE.toString(), application.versionCode);
        config.putString(ServerState.ConfigKey.VERSION_NAME.toString(), application.versionName);
        config.putString(ServerState.ConfigKey.CHANNEL.toString(), application.channel);
        config.putString(ServerState.ConfigKey.PAT_URL.toString(), application.patUrl);
        config.putString(ServerState.ConfigKey.PAT_MD5.toString(), application.patMd5);

        // AD_SWITCH is the only entry put as a boolean, and every other key carries a string.
        config.putBoolean(ServerState.ConfigKey.AD_SWITCH.toString(), application.adSwitch);
        config.putString(ServerState.ConfigKey.AD_KEY.toString(), application.adKey);
        config.putString(ServerState.ConfigKey.AD_UNIT.toString(), application.adUnit);
        promise.resolve(config);
    }

    @ReactMethod
    public void updateVersion(String code, String channel) {
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, ReleaseActivity.class);
        // ReleaseActivity receives the version code and channel as string extras, exactly as
        // JavaScript passed them.
        intent.putExtra("code", code);
        intent.putExtra("channel", channel);
        activity.startActivity(intent);
    }
}
