/*
 * Receives Fresco disk-cache events through one shared instance. Write successes and write
 * failures are forwarded with the entry's cache key to each registered OnDiskCacheListener;
 * FrescoUtils.downLoadImage relies on this to learn when its file is actually on disk. Hits and
 * misses are counted. The cache size comes from write and eviction events and is reset to zero
 * when the cache is cleared.
 */
package com.ss.android.image;

import com.facebook.cache.common.CacheEvent;
import com.facebook.cache.common.CacheEventListener;
import com.facebook.cache.common.CacheKey;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener of Fresco's main disk cache (set in BDFrescoInitTask). It tells registered
 * OnDiskCacheListeners when an entry was written, or failed to be written, and keeps a few
 * counters of cache traffic.
 */
public class TTCacheEventListener implements CacheEventListener {

    /** Told about each disk-cache write. */
    public interface OnDiskCacheListener {
        void onWriteSuccess(CacheKey key);

        void onWriteException(CacheKey key);
    }

    private static final TTCacheEventListener INSTANCE = new TTCacheEventListener();

    /**
     * Copy-on-write, so a listener can unregister itself while it is being called, as
     * downLoadImage's listener does, without disturbing the loop.
     */
    private final CopyOnWriteArrayList<OnDiskCacheListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile long mHitCount;
    private volatile long mMissCount;
    private volatile long mCacheSize;

    private TTCacheEventListener() {
    }

    public static TTCacheEventListener getInstance() {
        return INSTANCE;
    }

    public void registerOnDiskCacheListener(OnDiskCacheListener listener) {
        // Null and duplicate listeners are ignored, so each one hears an event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnDiskCacheListener(OnDiskCacheListener listener) {
        mListeners.remove(listener);
    }

    public long getHitCount() {
        return mHitCount;
    }

    public long getMissCount() {
        return mMissCount;
    }

    /** The cache size last reported by the disk cache, in bytes. */
    public long getCacheSize() {
        return mCacheSize;
    }

    @Override
    public void onHit(CacheEvent cacheEvent) {
        // The counters only grow; nothing here resets them.
        mHitCount++;
    }

    @Override
    public void onMiss(CacheEvent cacheEvent) {
        mMissCount++;
    }

    @Override
    public void onWriteAttempt(CacheEvent cacheEvent) {
    }

    @Override
    public void onWriteSuccess(CacheEvent cacheEvent) {
        // The size is stored before listeners run, so a listener that reads getCacheSize sees the
        // size after this write.
        mCacheSize = cacheEvent.getCacheSize();
        for (OnDiskCacheListener l : mListeners) {
            l.onWriteSuccess(cacheEvent.getCacheKey());
        }
    }

    @Override
    public void onReadException(CacheEvent cacheEvent) {
    }

    @Override
    public void onWriteException(CacheEvent cacheEvent) {
        for (OnDiskCacheListener l : mListeners) {
            l.onWriteException(cacheEvent.getCacheKey());
        }
    }

    @Override
    public void onEviction(CacheEvent cacheEvent) {
        mCacheSize = cacheEvent.getCacheSize();
    }

    @Override
    public void onCleared() {
        mCacheSize = 0;
    }
}
