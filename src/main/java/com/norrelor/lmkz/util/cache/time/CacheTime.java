/*
 * Provides a shared date-time format and a check that treats an entry's time as an expiry instant
 * in milliseconds, valid while it is still in the future.
 */
package com.norrelor.lmkz.util.cache.time;

import com.norrelor.lmkz.util.cache.CacheEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CacheTime {
    /**
     * 时间日期格式
     */
    public static final DateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    public static boolean isValid(CacheEntry ce) {
        return ce.time > System.currentTimeMillis();
    }
}
