package com.bytedance.article.dex.util;

/**
 * Lazily created single instance: create() runs once, on the first get(), under a lock.
 */
public abstract class Singleton<T> {
    private volatile T mInstance;

    protected abstract T create();

    public final T get() {
        T inst = mInstance;
        if (inst == null) {
            synchronized (this) {
                inst = mInstance;
                if (inst == null) {
                    inst = create();
                    mInstance = inst;
                }
            }
        }
        return inst;
    }
}
