/* Stand-in for the shared network-state monitor (com.ss.android.common.util.NetworkStatusMonitor): reads the platform's connectivity state. */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Current network state of the device, asked from ConnectivityManager on each call. */
public class NetworkStatusMonitor {
    private static volatile NetworkStatusMonitor sInstance;
    private final Context mContext;

    private NetworkStatusMonitor(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static NetworkStatusMonitor getIns(Context context) {
        if (sInstance == null) {
            synchronized (NetworkStatusMonitor.class) {
                if (sInstance == null) {
                    sInstance = new NetworkStatusMonitor(context);
                }
            }
        }
        return sInstance;
    }

    private NetworkInfo active() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkOn() {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    public boolean isWifiOn() {
        NetworkInfo info = active();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
