/*
 * Stand-in for the SDK monitor registry: one SDKMonitor per SDK app id, started by init/initMonitor
 * with the SDK's header (the app id added as "aid").
 */
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import com.bytedance.framwork.core.monitor.MonitorBatch;
import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SDKMonitorUtils {
    private static final Map<String, SDKMonitor> sMonitors = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> sConfigUrls = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> sReportUrls = new ConcurrentHashMap<>();
    private static final Set<String> sOff = new HashSet<>();

    private static SDKMonitor monitor(String appId) {
        return sMonitors.computeIfAbsent(appId,
                id -> new SDKMonitor(id, new MonitorBatch("sdk-" + id, MonitorUtils.DEFAULT_REPORT_URL)));
    }

    public static void setConfigUrl(String appId, List<String> urls) {
        sConfigUrls.put(appId, urls);
    }

    public static List<String> getConfigUrl(String appId) {
        return sConfigUrls.get(appId);
    }

    public static void setDefaultReportUrl(String appId, List<String> urls) {
        sReportUrls.put(appId, urls);
        monitor(appId).mBatch.setReportUrls(urls);
    }

    public static void init(Context context, String appId, JSONObject header, SDKMonitor.IGetCommonParams params) {
        SDKMonitor m = monitor(appId);
        m.mCommonParams = params;
        start(m, appId, header);
    }

    public static void initMonitor(Context context, String appId, JSONObject header, SDKMonitor.IGetExtendParams params) {
        SDKMonitor m = monitor(appId);
        m.mExtendParams = params;
        start(m, appId, header);
    }

    private static void start(SDKMonitor m, String appId, JSONObject header) {
        JSONObject h = new JSONObject();
        try {
            if (header != null) {
                h = new JSONObject(header.toString());
            }
            h.put("aid", appId);
        } catch (Exception ignored) {
        }
        m.mBatch.start(h, 30_000);
    }

    /** Null until init or initMonitor ran for this app id. */
    public static SDKMonitor getInstance(String appId) {
        SDKMonitor m = sMonitors.get(appId);
        return m != null && m.mBatch.isStarted() ? m : null;
    }

    public static void setServiceOff(String appId, String service, boolean off) {
        synchronized (sOff) {
            if (off) {
                sOff.add(appId + "/" + service);
            } else {
                sOff.remove(appId + "/" + service);
            }
        }
    }

    static boolean isServiceOff(String appId, String service) {
        synchronized (sOff) {
            return sOff.contains(appId + "/" + service);
        }
    }
}
