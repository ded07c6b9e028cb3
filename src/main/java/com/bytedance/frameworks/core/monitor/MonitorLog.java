package com.bytedance.frameworks.core.monitor;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The monitor log: items are queued in memory, written to ss_app_monitor.db and sent in batches by
 * its LogSenderThread (started here). Counts and timers are summed per key in memory and
 * queued as one "count" / "timer" item each when the sender thread asks (handleLogToQueue).
 */
public class MonitorLog {
    public static final String TYPE_COUNT = "count";
    public static final String TYPE_TIMER = "timer";
    public static final String TYPE_STORE = "store";

    private final LinkedList<LogItem> mPendingQueue = new LinkedList<>();
    private final AtomicBoolean mStopFlag = new AtomicBoolean(false);
    private final MonitorDBHelper mDbHelper;
    private final LogSenderThread mSender;
    /** key -> {sum, count} */
    private final Map<String, double[]> mCounts = new HashMap<>();
    private final Map<String, double[]> mTimers = new HashMap<>();

    public MonitorLog(Context context) {
        Context app = context.getApplicationContext();
        mDbHelper = MonitorDBHelper.getInstance(app);
        mSender = new LogSenderThread(app, mPendingQueue, this, mStopFlag);
        mSender.start();
    }

    public MonitorDBHelper getMonitorDBHelper() {
        return mDbHelper;
    }

    /** Queues one log of the given type; false for empty input or once stopped. */
    public boolean logSend(String type, JSONObject value) {
        if (type == null || type.isEmpty() || value == null || mStopFlag.get()) {
            return false;
        }
        synchronized (mPendingQueue) {
            mPendingQueue.add(new LogItem(type, value.toString()));
        }
        mSender.sendHeartbeat();
        return true;
    }

    /** Adds value to the key's count. */
    public void monitorCount(String key, float value) {
        add(mCounts, key, value);
    }

    /** Adds one duration (ms) to the key's timer. */
    public void monitorDuration(String key, float durationMs) {
        add(mTimers, key, durationMs);
    }

    private void add(Map<String, double[]> map, String key, float value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        synchronized (map) {
            double[] acc = map.get(key);
            if (acc == null) {
                map.put(key, acc = new double[2]);
            }
            acc[0] += value;
            acc[1] += 1;
        }
    }

    /** Moves the summed counts ({key, value}) and timers ({key, value: mean, count}) to the queue. */
    public void handleLogToQueue() {
        drain(mCounts, TYPE_COUNT);
        drain(mTimers, TYPE_TIMER);
    }

    private void drain(Map<String, double[]> map, String type) {
        Map<String, double[]> copy;
        synchronized (map) {
            if (map.isEmpty()) {
                return;
            }
            copy = new HashMap<>(map);
            map.clear();
        }
        synchronized (mPendingQueue) {
            for (Map.Entry<String, double[]> e : copy.entrySet()) {
                JSONObject o = new JSONObject();
                try {
                    o.put("key", e.getKey());
                    double[] acc = e.getValue();
                    if (TYPE_TIMER.equals(type)) {
                        o.put("value", acc[0] / acc[1]);
                        o.put("count", (long) acc[1]);
                    } else {
                        o.put("value", acc[0]);
                    }
                } catch (JSONException ignored) {
                }
                mPendingQueue.add(new LogItem(type, o.toString()));
            }
        }
    }

    public void setHeaderInfo(JSONObject header) {
        mSender.setHeaderInfo(header);
    }

    public void setReportInterval(int seconds) {
        mSender.setReportInterval(seconds);
    }

    public void setReportCount(int count) {
        mSender.setReportCount(count);
    }

    /** Wakes the sender thread now. */
    public void flush() {
        mSender.sendHeartbeat();
    }

    /** Stops the sender thread after its current pass. */
    public void quit() {
        mStopFlag.set(true);
        mSender.sendHeartbeat();
    }
}
