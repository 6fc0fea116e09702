// Stand-in for React Native's ReactActivity. No JS engine runs here: on create it asks the app's
// ReactNativeHost for the bundle file and the packages and builds the registry of native modules
// and view managers that the JS side (the start) calls into.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;
    private String jsBundleFile;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        jsBundleFile = host.getJSBundleFile();
        reactContext = new ReactApplicationContext(getApplicationContext());
        reactContext.setCurrentActivity(this);
        reactContext.addNativeModule(new UIManagerModule(reactContext));
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public ViewManager getViewManager(String name) {
        return viewManagers.get(name);
    }

    /** The bundle the host chose: a file path, or null for the default bundle in the assets. */
    public String getJSBundleFile() {
        return jsBundleFile;
    }
}
