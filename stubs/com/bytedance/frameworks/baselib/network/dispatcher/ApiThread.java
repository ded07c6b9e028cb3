/*
 * Stand-in for the network base library's ApiThread: a named piece of network work that start()
 * hands to a small shared pool of background threads, higher priorities taken first.
 */
package com.bytedance.frameworks.baselib.network.dispatcher;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ApiThread implements IRequest, Comparable<ApiThread> {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "api-thread");
                t.setDaemon(true);
                return t;
            });

    static {
        POOL.allowCoreThreadTimeOut(true);
    }

    private final String mName;
    private final Priority mPriority;
    private final long mSeq = SEQ.incrementAndGet();

    public ApiThread(String name, Priority priority) {
        mName = name;
        mPriority = priority != null ? priority : Priority.NORMAL;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    /** Queues the work; it runs on a background thread. */
    public void start() {
        POOL.execute(this);
    }

    @Override
    public String toString() {
        return "ApiThread{" + mName + ", " + mPriority + "}";
    }

    @Override
    public int compareTo(ApiThread o) {
        int c = o.mPriority.ordinal() - mPriority.ordinal();
        return c != 0 ? c : Long.compare(mSeq, o.mSeq);
    }
}
