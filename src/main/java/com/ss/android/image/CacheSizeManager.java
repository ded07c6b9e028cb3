/*
 * Process-wide singleton that measures the on-disk image cache on a background thread and delivers
 * the result to registered listeners on the main thread. Requests that arrive while a measurement
 * runs are merged: only the newest request id gets one extra run after the current one finishes.
 * getCacheSize adds what mDownloadSize has counted since the last measurement started to the
 * measured total.
 */
package com.ss.android.image;

import android.os.Looper;
import android.os.Message;

import com.bytedance.android.util.FileUtil;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.collection.WeakContainer;
import com.bytedance.common.utility.collection.WeakHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class to manage cache size
 */
public class CacheSizeManager implements WeakHandler.IHandler{

    private static final String TAG  = "CacheSizeManager";
    /**
     * Shared counter passed to image downloads; each measurement subtracts the value it read when
     * it started.
     */
    public static final AtomicLong mDownloadSize = new AtomicLong();

    /**
     * Volatile for the double-checked locking in instance.
     */
    private static volatile CacheSizeManager mInstance;
    
    private final AtomicLong mCacheSize = new AtomicLong(0);
    private boolean mCacheSizeCalculated = false;
    /**
     * Bound to the main looper, so notifyCacheListeners runs on the main thread.
     */
    protected WeakHandler mHandler = new WeakHandler(Looper.getMainLooper(), this);
    private final WeakContainer<CacheSizeListener> mCacheListeners = new WeakContainer<CacheSizeListener>();

    private final Object mCacheSizeLock = new Object();
    /**
     * Id of the run in progress or last finished; it is what listeners receive.
     */
    private int mCacheSizeReqId = 0;
    /**
     * Latest id handed out by requestCalcCacheSize.
     */
    private int mPendingCacheSizeReqId = 0;
    private boolean mCalcRunning = false;
    /**
     * Manager from the latest request, held weakly for a follow-up run.
     */
    private WeakReference<BaseImageManager> mImageMgrRef;

    private CacheSizeManager() {
    }

    public static CacheSizeManager instance() {
        if(mInstance == null) {
            synchronized (CacheSizeManager.class) {
                if(mInstance == null) {
                    mInstance = new CacheSizeManager();
                }
            }
        }
        return mInstance;
    }
    
    void notifyCacheListeners() {
        long size = getCacheSize();
        for(CacheSizeListener l: mCacheListeners) {
            if(l != null) l.onCacheSizeCalculated(mCacheSizeReqId, size);
        }

        synchronized (mCacheSizeLock) {
            mCalcRunning = false;
            // Example: run 1 is going when requests 2 and 3 arrive; listeners get id 1, then one
            // run starts for id 3, and id 2 never gets its own result.
            if(mPendingCacheSizeReqId != mCacheSizeReqId) {
                mCacheSizeReqId = mPendingCacheSizeReqId;
                BaseImageManager mgr = null;
                if(mImageMgrRef != null) {
                    mgr = mImageMgrRef.get();
                }
                // If the manager has been collected, no follow-up run starts and mCalcRunning
                // stays false.
                if(mgr == null) {
                    return;
                }
                new CacheSizeThread(mgr).start();
                mCalcRunning = true;
            }
        }
    }
    
    public boolean isCacheSizeCalculated() {
        return mCacheSizeCalculated;
    }

    public long getCacheSize() {
        return mCacheSize.get() + mDownloadSize.get();
    }

    class CacheSizeThread extends Thread {
        final BaseImageManager mImageMgr;

        public CacheSizeThread(BaseImageManager mgr) {
            super("CacheSizeThread");  
            mImageMgr = mgr;
        }
        
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            // Snapshot taken before scanning, so downloads counted during the scan survive the
            // subtraction below.
            long downloaded = mDownloadSize.get();
            // Sum of the manager's cache and Fresco's image_cache folder in this app's cache dir.
            long size = mImageMgr.getCacheSize()
                    + FileUtil.getFileOrFolderSize(mImageMgr.getContext().getCacheDir() + "/image_cache");
            TLog.d(TAG, "calculate cache size time: " + (System.currentTimeMillis() - start));
            // Set after the first completed run and never cleared.
            mCacheSizeCalculated = true;
            mCacheSize.set(size);
            // Example: 300 read at start and 50 more added while scanning leaves 50, which
            // getCacheSize adds to the new size.
            mDownloadSize.addAndGet(-downloaded);
            mHandler.post(mCacheSizeTask);
        }
    }

    private final Runnable mCacheSizeTask = new Runnable() {
        public void run() {
            notifyCacheListeners();
        }
    };

    @Override
    public void handleMsg(Message msg) {
    }

    public int requestCalcCacheSize(BaseImageManager mgr) {
        if(mgr == null) {
            return 0;
        }

        TLog.d(TAG, "requestCalcCacheSize " + mPendingCacheSizeReqId);
        synchronized (mCacheSizeLock) {
            boolean isRunning = mCalcRunning;
            // Every call gets a new id, even when it only joins a run already in progress.
            ++mPendingCacheSizeReqId;
            mImageMgrRef = new WeakReference<BaseImageManager>(mgr);
            // Starts a run at once only when idle; otherwise notifyCacheListeners starts the
            // follow-up.
            if(!isRunning) {
                mCacheSizeReqId = mPendingCacheSizeReqId;
                new CacheSizeThread(mgr).start();
                mCalcRunning = true;
            }
            return mPendingCacheSizeReqId;
        }
    }

    public static interface CacheSizeListener {
        public void onCacheSizeCalculated(int reqId, long cacheSize);
    }

    public void addCacheListener(CacheSizeListener l) {
        mCacheListeners.add(l);
    }
    
    public void removeCacheListener(CacheSizeListener l) {
        mCacheListeners.remove(l);
    }
}
