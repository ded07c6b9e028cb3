package com.bytedance.article.common.monitor;

import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONObject;

/**
 * The app's monitor facade: network SLA/error records, timers, counters and free-form logs, all
 * handed to the monitor SDK ({@link MonitorUtils}) as its common-log and event records.
 */
public class MonitorToutiao {

    static final String LOG_TYPE_API_ALL = "api_all";
    static final String LOG_TYPE_API_ERROR = "api_error";

    /** Whether the monitor config lets records of this log type through. */
    public static boolean getLogTypeSwitch(String logType) {
        return MonitorUtils.getLogTypeSwitch(logType);
    }

    /** One finished request (any status): its timing, address and network. */
    public static void monitorSLA(long startTs, long receiveTs, String serviceName, String ip, String url,
                                  int status, int networkType, JSONObject extra) {
        MonitorUtils.monitorCommonLog(LOG_TYPE_API_ALL,
                apiRecord(startTs, receiveTs, serviceName, ip, url, status, networkType, extra));
    }

    /** One failed request; {@code status} is the failure kind. */
    public static void monitorApiError(long startTs, long receiveTs, String serviceName, String ip, String url,
                                       int status, int networkType, JSONObject extra) {
        MonitorUtils.monitorCommonLog(LOG_TYPE_API_ERROR,
                apiRecord(startTs, receiveTs, serviceName, ip, url, status, networkType, extra));
    }

    /** A duration (ms) measured by the caller, sent at once. */
    public static void monitorDirectOnTimer(String type, String key, long duration) {
        MonitorUtils.monitorEvent(type, kind("timer"), metric(key, duration), null);
    }

    /** A count added to {@code type}/{@code key}. */
    public static void monitorOnCount(String type, String key, float value) {
        MonitorUtils.monitorEvent(type, kind("count"), metric(key, value), null);
    }

    /** A free-form record of one log type. */
    public static void monitorLogSend(String logType, JSONObject data) {
        MonitorUtils.monitorCommonLog(logType, data);
    }

    private static JSONObject apiRecord(long startTs, long receiveTs, String serviceName, String ip, String url,
                                        int status, int networkType, JSONObject extra) {
        JSONObject record = new JSONObject();
        try {
            record.put("duration", receiveTs - startTs);
            record.put("timestamp", startTs);
            record.put("uri", serviceName);
            record.put("ip", ip);
            record.put("url", url);
            record.put("status", status);
            record.put("net_type", networkType);
            if (extra != null) {
                record.put("extra", extra);
            }
        } catch (Exception ignore) {
        }
        return record;
    }

    private static JSONObject kind(String kind) {
        JSONObject category = new JSONObject();
        try {
            category.put("kind", kind);
        } catch (Exception ignore) {
        }
        return category;
    }

    private static JSONObject metric(String key, double value) {
        JSONObject metric = new JSONObject();
        try {
            metric.put(key, value);
        } catch (Exception ignore) {
        }
        return metric;
    }
}
