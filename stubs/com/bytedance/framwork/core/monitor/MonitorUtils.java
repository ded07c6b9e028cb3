/*
 * Stand-in for the monitor SDK's MonitorUtils (the app-wide monitor, started by the APM stand-in):
 * records are queued in one MonitorBatch and reported to the monitor collector.
 */
package com.bytedance.framwork.core.monitor;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MonitorUtils {
    public static final String DEFAULT_REPORT_URL = "https://metrics-1.example/monitor/collect/";

    private static final MonitorBatch sBatch = new MonitorBatch("app", DEFAULT_REPORT_URL);
    private static final Set<String> sDisabledLogTypes = new HashSet<>();

    public static MonitorBatch batch() {
        return sBatch;
    }

    /** Log types switched off by the monitor settings answer. */
    public static void setDisabledLogTypes(Set<String> types) {
        synchronized (sDisabledLogTypes) {
            sDisabledLogTypes.clear();
            sDisabledLogTypes.addAll(types);
        }
    }

    public static boolean getLogTypeSwitch(String logType) {
        synchronized (sDisabledLogTypes) {
            return logType != null && !sDisabledLogTypes.contains(logType);
        }
    }

    public static void monitorCommonLog(String logType, JSONObject log) {
        if (!getLogTypeSwitch(logType)) {
            return;
        }
        sBatch.add(MonitorBatch.record(logType, null, "extra", log));
    }

    public static void monitorStatusRate(String serviceName, int status, JSONObject extra) {
        sBatch.add(MonitorBatch.record("service_monitor", serviceName, "status", status, "extra", extra));
    }

    public static void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
        sBatch.add(MonitorBatch.record("service_monitor", serviceName, "category", category, "metric", metric, "extra", extra));
    }

    public static void monitorPerformance(String serviceName, String perfName, JSONObject category, JSONObject metric, JSONObject extra) {
        sBatch.add(MonitorBatch.record("performance_monitor", serviceName, "perf_name", perfName,
                "category", category, "metric", metric, "extra", extra));
    }

    public static void monitorDuration(String serviceName, JSONObject duration, JSONObject extra) {
        sBatch.add(MonitorBatch.record("service_monitor", serviceName, "metric", duration, "extra", extra));
    }

    public static void monitorStatusAndDuration(String serviceName, int status, JSONObject duration, JSONObject extra) {
        sBatch.add(MonitorBatch.record("service_monitor", serviceName, "status", status, "metric", duration, "extra", extra));
    }

    /** Sends what is queued now (when the monitor has started). */
    public static boolean flush() {
        return sBatch.flush();
    }
}
