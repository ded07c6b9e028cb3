/*
 * Host monitoring hooks. The status, event, performance and duration reports are keyed by service
 * name and carry JSONObject payloads, while reportDartError and uploadLog answer asynchronously
 * with a Boolean through Calls.RCallBack.
 */
package com.bytedance.flutter.vessel.host.api.monitor;

import com.bytedance.transbridgefluimpl.util.Calls;

import org.json.JSONObject;

import java.util.Map;

/**
 * Performance and error monitoring for the Dart side.
 */
public interface IHostMonitorService {
    void monitorStatusRate(String serviceName, int status, JSONObject extra);

    void monitorCommonLog(String serviceName, JSONObject extra);

    void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra);

    void monitorPerformance(String serviceName, String perfName, JSONObject category, JSONObject metrics, JSONObject extra);

    void monitorDuration(String serviceName, JSONObject metric, JSONObject extra);

    void monitorStatusAndDuration(String serviceName, int status, JSONObject metric, JSONObject extra);

    /**
     * Takes the stack as text plus two string maps of custom data; the outcome comes back as a
     * Boolean in the callback.
     */
    void reportDartError(String stack, Map<String, String> customData, Map<String, String> customLongData,
                         Calls.RCallBack<Boolean> callback);

    /** Uploads the log between two times given in epoch milliseconds. */
    void uploadLog(String scene, long beginTimeMillis, long endTimeMillis, Calls.RCallBack<Boolean> callback);
}
