/*
 * Holds one cached key and value with three timestamps. createTime is the only field that can
 * change after construction, so a later store of the same key can carry the first time forward.
 */
package com.norrelor.lmkz.util.cache;

public final class CacheEntry<K, V> {
    public final K key;
    public final V value;

    /**
     * 首次缓存的时间
     */
    public long createTime;

    /**
     * 本次缓存的时间
     */
    public final long updateTime;

    /**
     * 过期时间
     */
    public final long time;

    public CacheEntry(K key, V value, long createTime, long updateTime, long time) {
        this.key = key;
        this.value = value;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.time = time;
    }
}
