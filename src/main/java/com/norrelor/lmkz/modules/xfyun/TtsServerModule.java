/*
 * Exposes speech setup and playback to JavaScript as fire-and-forget calls; neither method takes a
 * Promise or Callback, so JavaScript gets no result or error back.
 */
package com.norrelor.lmkz.modules.xfyun;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Thin bridge "TtsServer". Both methods pass their arguments unchanged to static TtsSpeaker calls.
 */
public class TtsServerModule extends ReactContextBaseJavaModule {

    public TtsServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name, so renaming it breaks every caller there.
        return "TtsServer";
    }

    @ReactMethod
    public void setting(String appId, String apiKey, String apiSecret) {
        TtsSpeaker.setting(appId, apiKey, apiSecret);
    }

    @ReactMethod
    public void startSpeaking(String text) {
        TtsSpeaker.speak(text);
    }
}
