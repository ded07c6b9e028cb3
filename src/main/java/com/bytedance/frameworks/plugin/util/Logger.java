/*
 * Thin wrappers over android.util.Log that send debug and error messages under one fixed tag.
 */
package com.bytedance.frameworks.plugin.util;

import android.util.Log;

/** Log of the plugin framework (tag "Mira"). */
public final class Logger {
    private static final String TAG = "Mira";

    private Logger() {
    }

    public static void d(String msg) {
        // A null message is logged as the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
