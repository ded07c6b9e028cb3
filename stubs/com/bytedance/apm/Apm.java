/*
 * Stand-in for the APM SDK: init keeps the launch settings and collects launch trace spans; start
 * builds the report header from the start settings and starts the app monitor queue
 * (MonitorUtils), reporting the launch spans as one "launch_trace" record.
 */
package com.bytedance.apm;

import android.content.Context;
import android.os.Build;

import com.bytedance.apm.config.ApmInitConfig;
import com.bytedance.apm.config.ApmStartConfig;
import com.bytedance.framwork.core.monitor.MonitorBatch;
import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Apm {
    private static final Apm INSTANCE = new Apm();

    private final long mProcessStart = System.currentTimeMillis();
    private final Map<String, Long> mOpen = new HashMap<>();
    private final JSONArray mSpans = new JSONArray();
    private Context mContext;
    private ApmInitConfig mInitConfig;
    private volatile ApmStartConfig mStartConfig;

    public static Apm getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ApmInitConfig config) {
        mContext = context;
        mInitConfig = config;
    }

    public boolean isStarted() {
        return mStartConfig != null;
    }

    public ApmStartConfig getStartConfig() {
        return mStartConfig;
    }

    /** One begin or end of a traced method; spans are kept within the launch collect time. */
    public synchronized void trace(String owner, String method, boolean begin) {
        long now = System.currentTimeMillis();
        long max = mInitConfig != null && mInitConfig.launchInitConfig != null
                ? mInitConfig.launchInitConfig.maxCollectTimeMs : 10_000;
        if (now - mProcessStart > max) {
            return;
        }
        String key = owner + "#" + method;
        if (begin) {
            mOpen.put(key, now);
            return;
        }
        Long start = mOpen.remove(key);
        if (start != null) {
            try {
                mSpans.put(new JSONObject().put("name", key).put("start", start - mProcessStart)
                        .put("duration", now - start));
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized JSONArray getSpans() {
        return mSpans;
    }

    public void start(ApmStartConfig config) {
        if (mStartConfig != null) {
            return;
        }
        mStartConfig = config;
        JSONObject header = new JSONObject();
        try {
            header.put("aid", config.aid);
            header.put("app_version", config.appVersion);
            header.put("channel", config.channel);
            header.put("update_version_code", config.updateVersionCode);
            header.put("device_id", config.deviceId);
            header.put("os", "Android");
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("device_model", Build.MODEL);
            if (mContext != null) {
                header.put("package", mContext.getPackageName());
            }
            if (config.dynamicParams != null) {
                Map<String, String> common = config.dynamicParams.getCommonParams();
                if (common != null) {
                    for (Map.Entry<String, String> e : common.entrySet()) {
                        header.put(e.getKey(), e.getValue());
                    }
                }
                header.put("session_id", config.dynamicParams.getSessionId());
                header.put("uid", config.dynamicParams.getUid());
            }
        } catch (Exception ignored) {
        }
        if (config.startListener != null) {
            config.startListener.onReady();
        }
        JSONObject launch;
        synchronized (this) {
            launch = MonitorBatch.record("launch_trace", "launch", "spans", mSpans);
        }
        MonitorUtils.batch().add(launch);
        MonitorUtils.batch().start(header, 30_000);
        if (config.logListener != null) {
            config.logListener.onLog("apm", "start", header);
        }
        if (config.startListener != null) {
            config.startListener.onStartComplete();
        }
    }
}
