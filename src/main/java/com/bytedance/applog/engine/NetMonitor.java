/*
 * Caches the device's network type in static fields shared by every instance and re-queries it at
 * most once a minute. getNetworkType refreshes when the cached timestamp is over 60 seconds from
 * the clock, and on its first refresh registers this receiver for connectivity broadcasts.
 * onReceive then zeroes the timestamp whenever connectivity changes, so the next call queries
 * again.
 */
package com.bytedance.applog.engine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bytedance.applog.util.TLog;
import com.bytedance.common.utility.NetworkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

class NetMonitor extends BroadcastReceiver {

    private final Engine mEngine;
    private static long mTs;
    private static NetworkUtils.NetworkType mNetworkType = NetworkUtils.NetworkType.UNKNOWN;
    private static final long INTERVAL_NT = 60 * 1000;
    /**
     * Static flag, so compareAndSet lets only the first refresh in the process register a
     * receiver.
     */
    private static AtomicBoolean mReceived = new AtomicBoolean(false);

    NetMonitor(Engine e) {
        mEngine = e;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // With mTs at 0 the gap to the current time far exceeds INTERVAL_NT, forcing a fresh
            // query on the next getNetworkType call.
            mTs = 0;
        }
    }

    @SuppressLint("MissingPermission")
    int getNetworkType() {
        // Math.abs also triggers a refresh if the clock moved backwards; for example, mTs 100000
        // with the clock at 30000 gives 70000, over 60000.
        if (Math.abs(mTs - System.currentTimeMillis()) > INTERVAL_NT) {
            try {
                mNetworkType = NetworkUtils.getNetworkType(mEngine.getContext());
            } catch (Throwable th) {
                TLog.ysnp(th);
            }
            // The timestamp is set even when the query threw, so a failure keeps the previous type
            // for another minute.
            mTs = System.currentTimeMillis();
            if (mReceived.compareAndSet(false, true)) {
                try {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    mEngine.getContext().registerReceiver(this, intentFilter);
                } catch (Throwable th) {
                    TLog.ysnp(th);
                }
            }
        }
        return mNetworkType.getValue();
    }
}
