package com.bytedance.flutter.dynamicart.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the updater: whether a connection is up, and its type as reported in the
 * monitor events (ConnectivityManager.TYPE_*, e.g. 0 mobile, 1 wifi; -1 when offline).
 */
public final class NetworkUtils {

    public static final int TYPE_NONE = -1;

    private NetworkUtils() {
    }

    public static boolean isNetworkOn(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() ? info.getType() : TYPE_NONE;
    }

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
