/*
 * Stores WeakReference wrappers in a HashMap under one lock, so values can be collected while
 * their keys stay until cleaned. get drops the entry it finds cleared, and put sweeps all cleared
 * entries first.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A map whose values are held weakly: an entry disappears once nothing else uses its value. */
public class WeakValueMap<K, V> {

    private final Map<K, WeakReference<V>> map = new HashMap<>();

    public synchronized V get(K key) {
        WeakReference<V> ref = map.get(key);
        V value = ref != null ? ref.get() : null;
        // The entry is removed only when its reference was collected; a missing key leaves the map
        // unchanged.
        if (ref != null && value == null) {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        for (Iterator<WeakReference<V>> it = map.values().iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        // A null value removes the key instead of storing an empty reference.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, new WeakReference<>(value));
        }
    }
}
