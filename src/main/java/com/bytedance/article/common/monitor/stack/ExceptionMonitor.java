package com.bytedance.article.common.monitor.stack;

import android.util.Log;

import com.bytedance.article.common.monitor.MonitorToutiao;
import com.bytedance.article.common.monitor.TLog;

import org.json.JSONObject;

/** Reports exceptions that code caught but should never have seen. */
public class ExceptionMonitor {
    private static final String TAG = "ExceptionMonitor";
    static final String LOG_TYPE = "ensure_not_reach_here";

    /** Logs the throwable and sends its stack to the monitor. */
    public static void ensureNotReachHere(Throwable t) {
        if (t == null) {
            return;
        }
        TLog.e(TAG, "ensureNotReachHere", t);
        try {
            JSONObject data = new JSONObject();
            data.put("exception", t.getClass().getName());
            data.put("message", String.valueOf(t.getMessage()));
            data.put("stack", Log.getStackTraceString(t));
            MonitorToutiao.monitorLogSend(LOG_TYPE, data);
        } catch (Throwable ignore) {
        }
    }
}
