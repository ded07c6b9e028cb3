/*
 * Stand-in for the app-common LRUWeakCache: keeps up to maxSize values strongly, least recently
 * used first out; values pushed out stay reachable through weak references while something else
 * still holds them.
 */
package com.ss.android.common.load;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUWeakCache<K, V> {
    private final int mMaxSize;
    private final LinkedHashMap<K, V> mStrong = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, WeakReference<V>> mWeak = new HashMap<>();

    public LRUWeakCache(int maxSize) {
        mMaxSize = Math.max(1, maxSize);
    }

    public synchronized V get(K key) {
        V v = mStrong.get(key);
        if (v != null) {
            return v;
        }
        WeakReference<V> ref = mWeak.get(key);
        v = ref != null ? ref.get() : null;
        if (v != null) {
            put(key, v);
        } else if (ref != null) {
            mWeak.remove(key);
        }
        return v;
    }

    public synchronized void put(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        mWeak.remove(key);
        mStrong.put(key, value);
        trim(mMaxSize);
    }

    /** Keeps at most size values strongly; the rest are held weakly only. */
    public synchronized void shrink(int size) {
        trim(Math.max(0, size));
    }

    private void trim(int size) {
        Iterator<Map.Entry<K, V>> it = mStrong.entrySet().iterator();
        while (mStrong.size() > size && it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            mWeak.put(e.getKey(), new WeakReference<>(e.getValue()));
            it.remove();
        }
    }
}
