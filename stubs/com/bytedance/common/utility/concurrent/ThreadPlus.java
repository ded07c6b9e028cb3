/*
 * Stand-in for the in-house utility library's ThreadPlus: a named unit of background work.
 * Either a Runnable is given, or run() is overridden; start() runs it on a new thread (daemon or
 * not as asked).
 */
package com.bytedance.common.utility.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPlus implements Runnable {
    private static final AtomicInteger sCount = new AtomicInteger();
    private final Runnable mRunnable;
    private final String mName;
    private final boolean mDaemon;

    public ThreadPlus() {
        this(null, null, false);
    }

    public ThreadPlus(boolean daemon) {
        this(null, null, daemon);
    }

    public ThreadPlus(String name) {
        this(null, name, false);
    }

    public ThreadPlus(Runnable runnable, String name, boolean daemon) {
        mRunnable = runnable;
        mName = name != null ? name : "ThreadPlus-" + sCount.incrementAndGet();
        mDaemon = daemon;
    }

    @Override
    public void run() {
        if (mRunnable != null) {
            mRunnable.run();
        }
    }

    public void start() {
        Thread t = new Thread(this, mName);
        t.setDaemon(mDaemon);
        t.start();
    }
}
