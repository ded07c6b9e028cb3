package com.bytedance.flutter.vessel.monitor;

import org.json.JSONObject;

/**
 * Where vessel's own monitor events go (SDKMonitorImpl by default).
 */
public interface IMonitor {
    void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extraLog);
}
