// Stand-in for React Native's ThemedReactContext: the context of a view, sharing the app's modules.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ThemedReactContext extends ReactApplicationContext {
    private final ReactApplicationContext reactContext;

    public ThemedReactContext(ReactApplicationContext reactContext, Context base) {
        super(base);
        this.reactContext = reactContext;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        return reactContext.getNativeModule(type);
    }
}
