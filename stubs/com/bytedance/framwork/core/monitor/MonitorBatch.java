/*
 * Stand-in for the monitor SDK's report queue (shared by MonitorUtils, SDKMonitor and the APM
 * stand-in): records are queued, and sent as {"header":{..},"data":[..]} to the first report URL
 * that answers 200, when the batch is full, on a timer, or on flush(). Failed batches stay queued.
 */
package com.bytedance.framwork.core.monitor;

import com.bytedance.common.utility.NetworkClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MonitorBatch {
    public static final int MAX_QUEUE = 2000;

    private final String mName;
    private final List<JSONObject> mQueue = new ArrayList<>();
    private volatile JSONObject mHeader;
    private volatile List<String> mReportUrls = new ArrayList<>();
    private volatile int mBatchSize = 20;
    private ScheduledExecutorService mTimer;

    public MonitorBatch(String name, String defaultReportUrl) {
        mName = name;
        mReportUrls.add(defaultReportUrl);
    }

    public void setReportUrls(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            mReportUrls = new ArrayList<>(urls);
        }
    }

    public List<String> getReportUrls() {
        return mReportUrls;
    }

    public void setBatchSize(int size) {
        mBatchSize = Math.max(1, size);
    }

    /** Sending starts once a header is known; records before that are kept. */
    public synchronized void start(JSONObject header, long intervalMs) {
        mHeader = header;
        if (mTimer == null) {
            mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "monitor-" + mName);
                t.setDaemon(true);
                return t;
            });
            mTimer.scheduleWithFixedDelay(this::flush, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        }
        if (size() > 0) {
            mTimer.execute(this::flush);
        }
    }

    public boolean isStarted() {
        return mHeader != null;
    }

    public JSONObject getHeader() {
        return mHeader;
    }

    public void add(JSONObject record) {
        boolean full;
        synchronized (mQueue) {
            if (mQueue.size() >= MAX_QUEUE) {
                mQueue.remove(0);
            }
            mQueue.add(record);
            full = mQueue.size() >= mBatchSize;
        }
        ScheduledExecutorService timer = mTimer;
        if (full && timer != null && mHeader != null) {
            timer.execute(this::flush);
        }
    }

    public int size() {
        synchronized (mQueue) {
            return mQueue.size();
        }
    }

    /** Sends everything queued now; returns whether the queue was emptied. */
    public synchronized boolean flush() {
        JSONObject header = mHeader;
        if (header == null) {
            return false;
        }
        List<JSONObject> batch;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return true;
            }
            batch = new ArrayList<>(mQueue);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("header", header);
            body.put("data", new JSONArray(batch));
        } catch (Exception e) {
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        for (String url : mReportUrls) {
            try {
                String resp = NetworkClient.getDefault().post(url, body.toString().getBytes(StandardCharsets.UTF_8), headers, null);
                JSONObject r = new JSONObject(resp == null ? "{}" : resp);
                if ("success".equals(r.optString("message"))) {
                    synchronized (mQueue) {
                        mQueue.subList(0, Math.min(batch.size(), mQueue.size())).clear();
                    }
                    return true;
                }
            } catch (Exception e) {
                // try the next report URL
            }
        }
        return false;
    }

    public static JSONObject record(String logType, String service, Object... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("log_type", logType);
            if (service != null) {
                o.put("service", service);
            }
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
            o.put("timestamp", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return o;
    }
}
