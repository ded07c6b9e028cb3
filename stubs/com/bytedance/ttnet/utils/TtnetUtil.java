/* Stand-in for TTNet's helpers. */
package com.bytedance.ttnet.utils;

import android.util.Log;

public class TtnetUtil {
    public static String outputThrowableStackTrace(Throwable t) {
        return t == null ? null : Log.getStackTraceString(t);
    }
}
