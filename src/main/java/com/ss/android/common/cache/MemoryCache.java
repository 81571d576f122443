/*
 * A typed LruCache with no overrides, so every entry has size one and maxSize is a count of
 * entries.
 */
package com.ss.android.common.cache;

import android.util.LruCache;

/** A memory cache keeping the most recently used {@code maxSize} entries. */
public class MemoryCache<K, V> extends LruCache<K, V> {

    public MemoryCache(int maxSize) {
        super(maxSize);
    }
}
