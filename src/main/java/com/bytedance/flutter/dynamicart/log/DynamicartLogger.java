package com.bytedance.flutter.dynamicart.log;

import android.util.Log;

/**
 * Logging of the kernel-app updater. testLog carries the step-by-step trace of config, download and
 * install decisions (what a tester follows), d/e the usual debug and error lines.
 */
public final class DynamicartLogger {

    private static final String TEST_TAG = "dynamicart-test";

    private DynamicartLogger() {
    }

    public static void testLog(String msg) {
        Log.i(TEST_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
