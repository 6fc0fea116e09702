/*
 * Native module AesServer lets JavaScript call the AesUtils encrypt and decrypt helpers, resolving
 * each promise with whatever the helper returns. The plain pair and the R pair take the same
 * arguments; the R pair calls the derived-key methods instead.
 */
package com.norrelor.lmkz.modules.aes;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.crashreport.util.AesUtils;

/**
 * AES加解密
 */
public class AesServerModule extends ReactContextBaseJavaModule {
    public AesServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    // 获取模块名，提供下层的JavaScript进行方法访问
    @Override
    public String getName() {
        return "AesServer";
    }
    @ReactMethod
    public void AES_Encrypt(String sSrc, String sKey, Promise promise) {
        // JavaScript passes the source first and then the key, but AesUtils takes the key first,
        // so the order is swapped here and in each method below.
        promise.resolve(AesUtils.encrypt(sKey, sSrc));
    }
    @ReactMethod
    public void AES_Decrypt(String sSrc,  String sKey,  Promise promise) {
        promise.resolve(AesUtils.decrypt(sKey, sSrc));
    }
    @ReactMethod
    public void AES_EncryptR(String sSrc, String sKey, Promise promise) {
        promise.resolve(AesUtils.encryptWithDerivedKey(sKey, sSrc));
    }
    @ReactMethod
    public void AES_DecryptR(String sSrc, String sKey, Promise promise) {
        promise.resolve(AesUtils.decryptWithDerivedKey(sKey, sSrc));
    }
}
