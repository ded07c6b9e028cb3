package com.bytedance.lego.init.monitor;

import android.os.SystemClock;

import com.bytedance.lego.init.util.InitLogger;

/**
 * Logs how long each init task took and when it ended, counted from the app's attach.
 */
public class InitMonitor {
    public static final InitMonitor INSTANCE = new InitMonitor();

    private long attachBaseTime;

    private InitMonitor() {
    }

    public void onAttachBase() {
        attachBaseTime = SystemClock.uptimeMillis();
    }

    public void onTaskEnd(String id, long costMs) {
        InitLogger.INSTANCE.d("InitMonitor", id + " took " + costMs + " ms, done "
                + (SystemClock.uptimeMillis() - attachBaseTime) + " ms after attach");
    }
}
