/*
 * Supplies Fresco's image pipeline with five separate fixed-size thread pools, one for each kind
 * of work: disk reads, disk writes, decoding, general background tasks and lightweight background
 * tasks. The constructor builds every pool once, and each getter returns its own pool, so all
 * callers of one supplier share those threads. Every pool's threads are created at Android
 * background priority.
 */
package com.ss.android.image;

import android.os.Process;

import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.core.PriorityThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TTFrescoExecutorSupplier implements ExecutorSupplier {
    private static final int NUM_IO_READ_THREADS = 3;
    private static final int NUM_IO_WRITE_THREADS = 2;
    private static final int NUM_LIGHTWEIGHT_BACKGROUND_THREADS = 1;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * The decode and background pools use the CPU count minus one, clamped to the range 4 to 7.
     * For example, 2 cores gives max(4, 1) = 4, 8 cores gives 7, and 16 cores also gives 7.
     */
    private static final int CORE_POOL_SIZE = Math.max(4, Math.min(CPU_COUNT - 1, 7));

    private final Executor mIoReadExecutor;
    private final Executor mIoWriteExecutor;
    private final Executor mDecodeExecutor;
    private final Executor mBackgroundExecutor;
    private final Executor mLightWeightBackgroundExecutor;

    /**
     * Creates all five pools eagerly. The name passed to each PriorityThreadFactory labels that
     * pool's threads, which makes them easy to tell apart in thread dumps.
     */
    public TTFrescoExecutorSupplier() {
        mIoReadExecutor = Executors.newFixedThreadPool(NUM_IO_READ_THREADS, new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND, "Fresco-IoReadExecutor", true));
        mIoWriteExecutor = Executors.newFixedThreadPool(NUM_IO_WRITE_THREADS, new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND, "Fresco-IoWriteExecutor", true));
        mDecodeExecutor = Executors.newFixedThreadPool(CORE_POOL_SIZE, new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND, "Fresco-DecodeExecutor", true));
        mBackgroundExecutor = Executors.newFixedThreadPool(CORE_POOL_SIZE, new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND, "Fresco-BgExecutor", true));
        mLightWeightBackgroundExecutor = Executors.newFixedThreadPool(NUM_LIGHTWEIGHT_BACKGROUND_THREADS, new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND, "Fresco-LWBgExecutor", true));

    }

    @Override
    public Executor forLocalStorageRead() {
        return mIoReadExecutor;
    }

    @Override
    public Executor forLocalStorageWrite() {
        return mIoWriteExecutor;
    }

    @Override
    public Executor forDecode() {
        return mDecodeExecutor;
    }

    @Override
    public Executor forBackgroundTasks() {
        return mBackgroundExecutor;
    }

    @Override
    public Executor forLightweightBackgroundTasks() {
        return mLightWeightBackgroundExecutor;
    }
}
