/*
 * Stand-in for the in-house utility library's WeakContainer: a set of listeners held only weakly
 * (a listener that is no longer referenced elsewhere drops out by itself). Iteration works on a
 * snapshot of the live entries, so callbacks may add or remove entries while it runs.
 */
package com.bytedance.common.utility.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakContainer<E> implements Iterable<E> {
    private final Map<E, Boolean> mMap = new WeakHashMap<>();

    public synchronized void add(E e) {
        if (e != null) {
            mMap.put(e, Boolean.TRUE);
        }
    }

    public synchronized void remove(E e) {
        if (e != null) {
            mMap.remove(e);
        }
    }

    public synchronized void clear() {
        mMap.clear();
    }

    public synchronized boolean isEmpty() {
        return mMap.isEmpty();
    }

    public synchronized int size() {
        return mMap.size();
    }

    @Override
    public synchronized Iterator<E> iterator() {
        List<E> live = new ArrayList<>();
        for (E e : mMap.keySet()) {
            if (e != null) {
                live.add(e);
            }
        }
        return live.iterator();
    }
}
