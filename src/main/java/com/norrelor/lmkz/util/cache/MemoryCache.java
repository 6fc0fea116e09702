/*
 * Holds cache entries in an LruCache capped at 4096 items, with a public time-to-live that
 * defaults to one hour.
 */
package com.norrelor.lmkz.util.cache;

import android.support.v4.util.LruCache;

public final class MemoryCache<K, V> {
    /**
     * 生存时间, 默认1小时
     */
    public long ttlMillis = 3600_000l;

    /**
     * 缓存, 默认可容纳4096条缓存条目
     */
    public final LruCache<K, CacheEntry<K, V>> entries;

    public MemoryCache() {
        this.entries = new LruCache<K, CacheEntry<K, V>>(4096);
    }
}
