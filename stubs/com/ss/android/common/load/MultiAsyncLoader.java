/*
 * Stand-in for the app-common MultiAsyncLoader: loads values by key on background threads and
 * hands each result, on the main thread, to every view that asked for that key. Up to maxThreads
 * loads run at once; of the loads still waiting only the newest maxQueue are kept (older ones are
 * dropped, as their views have usually scrolled away). pause() holds back new starts, stop() drops
 * everything pending and the results of running loads, invalidate() drops results of loads already
 * running.
 */
package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiAsyncLoader<K, T, P, V, R> {

    public interface LoaderProxy<K, T, P, V, R> {
        R doInBackground(K key, T info, P param);

        void onLoaded(K key, T info, P param, Collection<V> views, R result);
    }

    private final class Task {
        final K key;
        final T info;
        final P param;
        final List<V> views = new ArrayList<>();
        final int generation;

        Task(K key, T info, P param, int generation) {
            this.key = key;
            this.info = info;
            this.param = param;
            this.generation = generation;
        }
    }

    private final int mMaxThreads;
    private final int mMaxQueue;
    private final LoaderProxy<K, T, P, V, R> mProxy;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor;
    private final Map<K, Task> mTasks = new HashMap<>();
    private final LinkedList<Task> mWaiting = new LinkedList<>();
    private int mRunning;
    private int mGeneration;
    private boolean mPaused;

    public MultiAsyncLoader(int maxThreads, int maxQueue, LoaderProxy<K, T, P, V, R> proxy) {
        mMaxThreads = Math.max(1, maxThreads);
        mMaxQueue = Math.max(1, maxQueue);
        mProxy = proxy;
        mExecutor = new ThreadPoolExecutor(0, mMaxThreads, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "MultiAsyncLoader");
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void loadData(K key, T info, P param, V view) {
        if (key == null) {
            return;
        }
        Task task = mTasks.get(key);
        if (task == null) {
            task = new Task(key, info, param, mGeneration);
            mTasks.put(key, task);
            mWaiting.addLast(task);
            while (mWaiting.size() > mMaxQueue) {
                Task dropped = mWaiting.removeFirst();
                mTasks.remove(dropped.key);
            }
        }
        if (view != null && !task.views.contains(view)) {
            task.views.add(view);
        }
        schedule();
    }

    /** The view no longer waits for key; a load nobody waits for any more is dropped. */
    public synchronized void cancelTask(K key, V view) {
        Task task = mTasks.get(key);
        if (task == null) {
            return;
        }
        task.views.remove(view);
        if (task.views.isEmpty() && mWaiting.remove(task)) {
            mTasks.remove(key);
        }
    }

    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        schedule();
    }

    public synchronized void stop() {
        mPaused = false;
        mWaiting.clear();
        mTasks.clear();
        mGeneration++;
    }

    public synchronized void invalidate() {
        mGeneration++;
        for (Task t : new ArrayList<>(mTasks.values())) {
            if (!mWaiting.contains(t)) {
                mTasks.remove(t.key);
            }
        }
    }

    private void schedule() {
        while (!mPaused && mRunning < mMaxThreads && !mWaiting.isEmpty()) {
            final Task task = mWaiting.removeLast();
            mRunning++;
            mExecutor.execute(() -> {
                R result = null;
                try {
                    result = mProxy.doInBackground(task.key, task.info, task.param);
                } finally {
                    final R r = result;
                    mMainHandler.post(() -> finish(task, r));
                }
            });
        }
    }

    private void finish(Task task, R result) {
        boolean deliver;
        synchronized (this) {
            mRunning--;
            deliver = task.generation == mGeneration && mTasks.get(task.key) == task;
            if (deliver) {
                mTasks.remove(task.key);
            }
            schedule();
        }
        if (deliver) {
            mProxy.onLoaded(task.key, task.info, task.param, task.views, result);
        }
    }
}
