package com.bytedance.flutter.vessel.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helpers.
 */
public final class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /** Always posts, so the runnable runs on a later turn of the main loop, never inside the caller. */
    public static void asyncMain(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** Runs at once when already on the main thread, else posts. */
    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
