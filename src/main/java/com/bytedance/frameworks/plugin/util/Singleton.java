package com.bytedance.frameworks.plugin.util;

/** A value made once, on first use. */
public abstract class Singleton<T> {
    private T mInstance;

    protected abstract T create();

    public final synchronized T get() {
        if (mInstance == null) {
            mInstance = create();
        }
        return mInstance;
    }
}
