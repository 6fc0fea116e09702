/*
 * Bridge calls from JavaScript reach voice caching through this module. Each method passes its
 * arguments, together with the activity now in front, to the VoiceCache method of the same name.
 * No method rejects its promise: an exception from VoiceCache leaves the bridge call unresolved.
 */
package com.norrelor.lmkz.modules.gcloud;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/** Bridge module "VoiceServer": each method resolves with what VoiceCache returns. */
public class VoiceServerModule extends ReactContextBaseJavaModule {

    public VoiceServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return "VoiceServer";
    }

    @ReactMethod
    public void readWordMap(ReadableMap data, Promise promise) {
        // getCurrentActivity can be null when no activity is attached, and it is passed on as is.
        promise.resolve(VoiceCache.readWordMap(getCurrentActivity(), data));
    }

    @ReactMethod
    public void saveVoice(ReadableMap data, ReadableMap wordMap, Promise promise) {
        promise.resolve(VoiceCache.saveVoice(getCurrentActivity(), data, wordMap));
    }

    @ReactMethod
    public void shuffleAndSaveVoice(ReadableMap data, Promise promise) {
        promise.resolve(VoiceCache.shuffleAndSaveVoice(getCurrentActivity(), data));
    }

    @ReactMethod
    public void getCachedVoice(ReadableMap data, Promise promise) {
        promise.resolve(VoiceCache.getCachedVoice(getCurrentActivity(), data));
    }

    @ReactMethod
    public void saveBase64Voice(String base64, Promise promise) {
        promise.resolve(VoiceCache.saveBase64Voice(getCurrentActivity(), base64));
    }
}
