/*
 * Registers the app's own native modules and its single view manager with React Native.
 * MainApplication puts this package last in its ReactNativeHost package list, and React Native
 * calls the two factory methods with the application's React context while it builds the bridge.
 */
package com.norrelor.living;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.norrelor.app.circle.CircleManager;
import com.norrelor.app.modules.admob.AdBannerModule;
import com.norrelor.lmkz.modules.aes.AesServerModule;
import com.norrelor.app.modules.ansj.AnsjServerModule;
import com.norrelor.lmkz.modules.charon.EntryServerModule;
import com.norrelor.lmkz.modules.funclog.FuncLogModule;
import com.norrelor.lmkz.modules.gcloud.VoiceServerModule;
import com.norrelor.lmkz.modules.hotfix.HotFixServerModule;
import com.norrelor.lmkz.modules.link.LinkServerModule;
import com.norrelor.lmkz.modules.splash.SplashScreenModule;
import com.norrelor.lmkz.modules.xfyun.TtsServerModule;

import java.util.ArrayList;
import java.util.List;

public final class LivingReactPackage implements ReactPackage {
  @Override
  public final List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      // A fresh list and fresh module instances are built on every call. Each module gets the same
      // React context that was passed in.
      List<NativeModule> modules = new ArrayList<>();

      modules.add(new EntryServerModule(reactContext));
      modules.add(new HotFixServerModule(reactContext));
      modules.add(new SplashScreenModule(reactContext));
      modules.add(new AdBannerModule(reactContext));
      modules.add(new AnsjServerModule(reactContext));
      modules.add(new FuncLogModule(reactContext));
      modules.add(new AesServerModule(reactContext));
      modules.add(new TtsServerModule(reactContext));
      modules.add(new LinkServerModule(reactContext));
      modules.add(new VoiceServerModule(reactContext));

      return modules;
  }

  @Override
  public final List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      List<ViewManager> views = new ArrayList<>();

      // CircleManager is built without the context, unlike every native module above.
      views.add(new CircleManager());

      return views;
  }

}
