/*
 * Static helpers that read device and app facts for crash reports: package version, manifest
 * channel, active network, display density, the signed-in account name and the log cache size.
 * Each call reads Android services or resources afresh, and the class keeps no state.
 */
package com.norrelor.crashreport.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrelor.living.MainApplication;
import com.norrelor.living.R;

public final class DeviceUtils {
    /** 版本号 */
    public static int getVersionCode(Context context) {
        // Any failure, such as the package not being found, gives 0 instead of an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** APK渠道, manifest中的meta-data */
    public static String getChannel(Context context) {
        // Without a meta-data block, metaData is null and the exception is caught, so the result
        // is an empty string. A missing "channel" key inside existing meta-data gives null.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("channel");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // No active network counts as not connected.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** 网络类型 */
    public static String getNetworkWay(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "" : info.getTypeName();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static String getUserName(Context context) {
        // The context argument is not used; the name comes from the application singleton.
        return MainApplication.getInstance().accountName;
    }

    /** 日志缓存的最大字节数 */
    public static int getLogCacheSize(Context context) {
        return context.getResources().getInteger(R.integer.log_cache_size);
    }
}
