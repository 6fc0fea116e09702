/*
 * Application singleton that holds process-wide state: session and server-config strings, the auth
 * state, the Ansj forests, an md5-keyed memory cache and the React Native host. onCreate loads the
 * native libraries, the speech utility and the NLP library, creates the cache, installs the crash
 * handler and opens its log disk cache, and publishes the instance. The host serves a downloaded
 * JS bundle only when that bundle checks out, and otherwise falls back to the default bundle.
 * getCached and putCached work on the cache under the cache's own lock, while the auth state is
 * guarded by the application's lock. Anything that uses getInstance or the cache must run after
 * onCreate.
 */
package com.norrelor.living;

import android.app.Application;
import android.content.SharedPreferences;

import ca.jaysoo.extradimensions.ExtraDimensionsPackage;
import com.apsl.versionnumber.RNVersionNumberPackage;
import com.ashideas.rnrangeslider.RangeSliderPackage;
import com.beefe.picker.PickerViewPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.wuxudong.rncharts.MPAndroidChartPackage;
import com.iflytek.cloud.SpeechUtility;
import com.kishanjvaghela.cardview.RNCardViewPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.viewpager.RNCViewPagerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.norrelor.crashreport.util.CommonUtils;
import com.norrelor.crashreport.util.CrashHandler;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.FileUtil;
import com.norrelor.lmkz.util.cache.DiskCache;
import com.norrelor.lmkz.util.cache.CacheEntry;
import com.norrelor.lmkz.util.cache.MemoryCache;
import com.norrelor.lmkz.util.cache.time.CacheTime;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ansj.splitWord.analysis.NlpAnalysis;
import org.nlpcn.commons.lang.tire.domain.Forest;

import ui.popovermenu.RNPopoverMenuPackage;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Possible values for setAuthState. toString returns the lowercase label, so SERVERFAIL
     * converts to "serverfail".
     */
    public enum AppState {
        SERVERFAIL("serverfail"),
        APKFAIL("apkfail"),
        BASICFAIL("basicfail"),
        VERSIONFAIL("versionfail"),
        UNAUTH("unauth"),
        AUTHING("authing"),
        AUTHPASS("authpass"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        CONNECTFAIL("connectfail");

        private String label;
        AppState(String s) {
            label = s;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Assigned in onCreate. Before that, getInstance returns null.
     */
    private static MainApplication instance;
    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Public mutable fields shared across the app, each starting as an empty string. MainActivity,
     * for example, fills channel from the APK. No lock guards these fields.
     */
    public String token = "";
    public String deviceId = "";

    public String userId = "";
    public String appKey = "";
    public String apiHost = "";
    public String serverHost = "";
    public String serverPort = "";
    public String sessionId = "";
    public String clientId = "";
    public String region = "";
    public String aesKey = "";
    public String language = "";
    public String versionCode = "";
    public String channel = "";
    public String versionName = "";

    // Config from the app server
    public String execPid = "";
    public String publicKey = "";
    public String privateKey = "";
    public String execServer = "";
    public String execPort = "";
    public String patUrl = "";
    public String patMd5 = "";
    public boolean adSwitch = false;
    public String adKey = "";
    public String adUnit = "";
    public String directServer = "";
    public String directPort = "";
    public Boolean debugEnabled = false;

    public String accountName = "";
    public String nickname = "";
    public String avatarUrl = "";
    public String phoneNumber = "";

    // Authorized state
    private AppState authState = AppState.UNAUTH;

    // Ansj forests
    public Forest segmentForest = null;
    /**
     * Both forests start as null. MainActivity builds the Ansj model and NlpAnalysis from whatever
     * these fields hold when it runs.
     */
    public Forest ambiguityForest = null;

    // Memory cache
    private MemoryCache<String, String> cache = null;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public final String getJSBundleFile() {
        // update to de dynamic url
        try {
            // get specific path to dynamic url
            String dynamicUrl = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() +
                    "/lmkz/bundle" + File.separator + "index.android.bundle";

            // get shared preferences
            SharedPreferences preferences = getSharedPreferences("settings", 0);
            // "bundle_md5" and "bundle_ver" describe the downloaded bundle. The defaults "" and 0
            // make the check below fail when nothing has been stored yet.
            String md5InPreference = preferences.getString("bundle_md5", "");
            int versionInPreference = preferences.getInt("bundle_ver", 0);

            // check bundle file is correct or not
            File file = new File(dynamicUrl);
            // All four conditions must hold: the file exists, the stored version equals the
            // installed version code, the stored md5 is non-empty, and it matches the file's md5
            // ignoring case. For example, after an app upgrade raises the version code from 5 to
            // 6, a stored bundle_ver of 5 makes the app ignore the older downloaded bundle.
            if (file.exists()
                    && versionInPreference == DeviceUtils.getVersionCode(MainApplication.getInstance().getApplicationContext())
                    && md5InPreference.length() > 0
                    && md5InPreference.equalsIgnoreCase(FileUtil.md5(file))) {
                return dynamicUrl;
            }
            else {
                return super.getJSBundleFile();
            }
        }
        catch (Exception ex) {
            // Any failure here falls back to the default bundle, for example a null external files
            // directory or an error while hashing the file.
            return super.getJSBundleFile();
        }

    }
      @Override
    public final boolean getUseDeveloperSupport() {
        // Developer support is off, so the bundle is never loaded from the packager.
        return false;
    }

    @Override
    public final List<ReactPackage> getPackages() {
      // LivingReactPackage supplies the app's own native modules and its view manager. The other
      // packages are the third-party libraries.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
            new RNPopoverMenuPackage(),
            new ReactVideoPackage(),
            new ExtraDimensionsPackage(),
            new RNCardViewPackage(),
            new RangeSliderPackage(),
            new PickerViewPackage(),
            new RNCWebViewPackage(),
            new RNCViewPagerPackage(),
            new RNGestureHandlerPackage(),
            new AsyncStoragePackage(),
            new RNVersionNumberPackage(),
            new MPAndroidChartPackage(),
            new VectorIconsPackage(),
            new LivingReactPackage()
      );
    }

    @Override
    public final String getJSMainModuleName() {
      return "index";
    }
  };

  public final String getCached(String key) {
        // Keys are stored as their md5 hash, so both methods must hash a key the same way to find
        // it again.
        String cacheKey = CommonUtils.getInstance().md5(key);
        // Locks on the cache instance, which is created in onCreate. This method needs onCreate to
        // have run.
        synchronized (cache) {
            CacheEntry<String, String> entry = cache.entries.get(cacheKey);
            String value = null;
            if (entry != null) {
                // Expired entries are removed lazily here. A missing or expired key returns null.
                if (CacheTime.isValid(entry)) {
                    value = entry.value;
                } else {
                    cache.entries.remove(cacheKey);
                }
            }
            return value;
        }
  }
    public final void putCached(String key, String value) {
        String cacheKey = CommonUtils.getInstance().md5(key);
        synchronized (cache) {
            long duration = cache.ttlMillis;
            // A negative ttlMillis is rejected before anything is written.
            if (duration < 0L) {
                throw new IllegalArgumentException("during should >= 0");
            }
            long now = new Date().getTime();
            // The new entry is stamped with the current time and with now + ttlMillis. For
            // example, a 60000 ms ttl at time 1000 gives 61000.
            CacheEntry<String, String> entry = new CacheEntry<>(cacheKey, value, now, now, now + duration);
            CacheEntry<String, String> previous = cache.entries.put(cacheKey, entry);
            if (previous != null) {
                // When a key is replaced, the entry keeps the first createTime. Only the value and
                // the later stamps change.
                entry.createTime = previous.createTime;
            }
        }
    }

    public final void setAuthState(AppState state) {
        // Locking on the application lets MainActivity set the state on the UI thread while other
        // threads read it.
        synchronized (this) {
            authState = state;
        }
    }

    public final AppState getAuthState() {
        synchronized (this) {
            return authState;
        }
      }

  @Override
  public ReactNativeHost getReactNativeHost() {
      return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loaded before any React Native code runs.
    SoLoader.init(this, /* native exopackage */ false);
      ReadableNativeArray.setUseNativeAccessor(true);
      ReadableNativeMap.setUseNativeAccessor(true);

      // Set your iFLYTEK APPID
      SpeechUtility.createUtility(MainApplication.this, "appid=YOUR_APP_ID");

      // Published after the native setup, so getInstance is valid for everything that follows,
      // including NlpAnalysis.init.
      instance = this;
      // Init for ansj library
      NlpAnalysis.init(getApplicationContext());

      // Clean cache
      if (cache != null && cache.entries.size() > 0) {
          // Any existing entries are evicted before a fresh MemoryCache replaces the old one.
          cache.entries.evictAll();
          cache = null;
      }
      cache = new MemoryCache<String, String>();

      // Unauth state
      authState = AppState.UNAUTH;

      // Init crash handler
      CrashHandler handler = CrashHandler.getInstance();
      handler.context = this;
      // The previous default handler is saved in the crash handler before this handler replaces it
      // process-wide.
      handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(handler);

      // Init log disk cache
      String cacheUrl = File.separator + "lmkz" +  File.separator + "log";
      // Log cache directory is <external files dir>/lmkz/log, with a size limit taken from
      // DeviceUtils.getLogCacheSize.
      File cacheFile = new File(getExternalFilesDir(null).getAbsolutePath() + cacheUrl);
      try {
          int bytes = DeviceUtils.getLogCacheSize(this);
          // If opening fails, diskCache stays unset and startup continues.
          handler.diskCache = DiskCache.open(cacheFile, bytes);
      }
      catch (Exception ex) {
          // Do nothing
      }
  }

    public static void killApp() {
        // Kills the app's own process. System.exit then ends the VM if it is still running.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
