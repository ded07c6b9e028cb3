/*
 * Stand-in for the app-common AsyncLoader: loads values by key on one background thread, newest
 * request first, and hands each result to the proxy on the main thread. clearQueue() drops the
 * requests not yet started.
 */
package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class AsyncLoader<K, T, P, V, R> {

    public interface LoaderProxy<K, T, P, V, R> {
        R doInBackground(K key, T info, P param);

        void onLoaded(K key, T info, P param, V args, R result);
    }

    private final class Request {
        final K key;
        final T info;
        final P param;
        final V args;

        Request(K key, T info, P param, V args) {
            this.key = key;
            this.info = info;
            this.param = param;
            this.args = args;
        }
    }

    private final int mMaxQueue;
    private final LoaderProxy<K, T, P, V, R> mProxy;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<K, Request> mQueue = new LinkedHashMap<>();
    private Thread mWorker;

    public AsyncLoader(int maxQueue, LoaderProxy<K, T, P, V, R> proxy) {
        mMaxQueue = Math.max(1, maxQueue);
        mProxy = proxy;
    }

    public synchronized void loadData(K key, T info, P param, V args) {
        if (key == null) {
            return;
        }
        mQueue.remove(key);
        mQueue.put(key, new Request(key, info, param, args));
        while (mQueue.size() > mMaxQueue) {
            K eldest = mQueue.keySet().iterator().next();
            mQueue.remove(eldest);
        }
        if (mWorker == null) {
            mWorker = new Thread(this::work, "AsyncLoader");
            mWorker.setDaemon(true);
            mWorker.start();
        }
    }

    public synchronized void clearQueue() {
        mQueue.clear();
    }

    private void work() {
        while (true) {
            final Request r;
            synchronized (this) {
                if (mQueue.isEmpty()) {
                    mWorker = null;
                    return;
                }
                Map.Entry<K, Request> newest = null;
                for (Map.Entry<K, Request> e : mQueue.entrySet()) {
                    newest = e;
                }
                r = mQueue.remove(newest.getKey());
            }
            final R result = mProxy.doInBackground(r.key, r.info, r.param);
            mMainHandler.post(() -> mProxy.onLoaded(r.key, r.info, r.param, r.args, result));
        }
    }
}
