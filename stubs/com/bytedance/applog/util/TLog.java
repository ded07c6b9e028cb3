/* Stand-in for the analytics SDK's internal log: to android.util.Log under tag "AppLog". */
package com.bytedance.applog.util;

import android.util.Log;

public class TLog {
    private static final String TAG = "AppLog";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg, Throwable t) {
        Log.i(TAG, String.valueOf(msg), t);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    /** "You should not pass": a state the SDK does not expect. */
    public static void ysnp(Throwable t) {
        Log.e(TAG, "unexpected state", t != null ? t : new IllegalStateException());
    }
}
