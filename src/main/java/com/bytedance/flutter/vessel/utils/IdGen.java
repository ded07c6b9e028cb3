package com.bytedance.flutter.vessel.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide task ids (uploads), counting up from 1, so two tasks never share one.
 */
public final class IdGen {

    private static final IdGen INSTANCE = new IdGen();

    private final AtomicLong mNext = new AtomicLong(0);

    private IdGen() {
    }

    public static IdGen get() {
        return INSTANCE;
    }

    public long nextId() {
        return mNext.incrementAndGet();
    }
}
