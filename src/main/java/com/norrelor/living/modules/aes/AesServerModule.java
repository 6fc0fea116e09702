/*
 * Exposes AES encryption and decryption to React Native under the name "AesServer". Each method
 * passes the key and string to AesUtils and resolves the promise with the result.
 */
package com.norrelor.living.modules.aes;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.crashreport.util.AesUtils;

public class AesServerModule extends ReactContextBaseJavaModule {

  public AesServerModule(ReactApplicationContext reactContext) { super(reactContext); }

  @Override
  public String getName() {
    return "AesServer";
  }

  @ReactMethod
  public void AES_Decrypt(String str, String key, Promise promise) {
    // The JavaScript side passes (str, key), but AesUtils takes the key first.
    promise.resolve(AesUtils.decrypt(key, str));
  }

  @ReactMethod
  public void AES_DecryptR(String str, String key, Promise promise) {
    // Same as AES_Decrypt except that it goes through decryptWithDerivedKey.
    promise.resolve(AesUtils.decryptWithDerivedKey(key, str));
  }

  @ReactMethod
  public void AES_Encrypt(String str, String key, Promise promise) {
    // The promise is only resolved here, never rejected.
    promise.resolve(AesUtils.encrypt(key, str));
  }

}
