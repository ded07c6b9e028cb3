/*
 * Maps keys to weakly held values so a stored value can still be garbage-collected; get and remove
 * return null once its reference was cleared.
 */
package com.bytedance.frameworks.core.event;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A map whose values are held weakly; entries whose value was collected read as absent. */
class WeakValueMap<K, V> {
    private final HashMap<K, WeakReference<V>> mMap = new HashMap<>();

    void put(K key, V value) {
        mMap.put(key, new WeakReference<>(value));
    }

    V get(K key) {
        WeakReference<V> ref = mMap.get(key);
        return ref != null ? ref.get() : null;
    }

    V remove(K key) {
        WeakReference<V> ref = mMap.remove(key);
        return ref != null ? ref.get() : null;
    }

    int size() {
        // Entries whose value was collected are dropped here, so the count covers live values
        // only.
        for (Iterator<Map.Entry<K, WeakReference<V>>> it = mMap.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().get() == null) {
                it.remove();
            }
        }
        return mMap.size();
    }
}
