/*
 * Logs error messages under a fixed tag only while a static debug switch is on. The switch is
 * false until setsIsDebug changes it.
 */
package com.zaltano.statistics;

import android.util.Log;

public class StatLogUtils {
    public static final String TAG = "fresco_stat";
    private static boolean sIsDebug;

    public static void setsIsDebug(boolean sIsDebug) {
        StatLogUtils.sIsDebug = sIsDebug;
    }

    public static boolean IsDebug() {
        return sIsDebug;
    }

    public static void e(String msg) {
        if (sIsDebug) {
            Log.e(TAG, msg);
        }
    }
}
