/*
 * Stand-in for the analytics SDK's worker base: the engine runs doWork() on its thread, then waits
 * nextInterval() after success or the next retry interval after failure, until setStop(true).
 */
package com.bytedance.applog.engine;

public abstract class BaseWorker {
    protected final Engine mEngine;
    private volatile boolean mStop;
    private int mFailCount;

    protected BaseWorker(Engine engine) {
        mEngine = engine;
    }

    protected abstract boolean needNet();

    protected abstract long nextInterval();

    protected abstract long[] getRetryIntervals();

    protected abstract boolean doWork();

    protected abstract String getName();

    public void setStop(boolean stop) {
        mStop = stop;
    }

    public boolean isStop() {
        return mStop;
    }

    /** One run; returns the delay before the next, or -1 when the worker stopped. */
    final long runOnce() {
        if (mStop) {
            return -1;
        }
        boolean ok = false;
        if (!needNet() || mEngine.isNetworkAvailable()) {
            try {
                ok = doWork();
            } catch (Throwable t) {
                ok = false;
            }
        }
        if (mStop) {
            return -1;
        }
        if (ok) {
            mFailCount = 0;
            return nextInterval();
        }
        long[] retry = getRetryIntervals();
        long delay = retry == null || retry.length == 0 ? nextInterval() : retry[Math.min(mFailCount, retry.length - 1)];
        mFailCount++;
        return delay;
    }
}
