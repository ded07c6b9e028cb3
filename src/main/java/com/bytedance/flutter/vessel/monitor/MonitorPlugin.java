/*
 * Handles monitorEvent calls arriving from Dart on the vessel/monitor method channel: it parses
 * the three JSON-string arguments and hands them, with the service name, to the VesselMonitor
 * singleton. Any other method is logged and answered as not implemented.
 */
package com.bytedance.flutter.vessel.monitor;

import com.bytedance.flutter.vessel.utils.log.VesselLog;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.json.JSONObject;

public class MonitorPlugin implements MethodChannel.MethodCallHandler {

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "vessel/monitor");
        channel.setMethodCallHandler(new MonitorPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("monitorEvent".equals(call.method)) {
            String serviceName = call.argument("serviceName");
            String categoryJson = call.argument("category");
            String metricJson = call.argument("metric");
            String extraLogJson = call.argument("extraLog");

            // Each argument is parsed on its own; a null or malformed string makes the constructor
            // throw, leaving only that value null, and the event is still dispatched.
            JSONObject category = null;
            try {
                category = new JSONObject(categoryJson);
            } catch (Exception e) {
            }

            JSONObject metric = null;
            try {
                metric = new JSONObject(metricJson);
            } catch (Exception e) {
            }

            JSONObject extraLog = null;
            try {
                extraLog = new JSONObject(extraLogJson);
            } catch (Exception e) {
            }

            VesselMonitor.getInstance().dispatchMonitorEvent(serviceName, category, metric, extraLog);
            // Replies with a null success as soon as dispatch returns.
            result.success(null);
        } else {
            VesselLog.e("flutter", "MonitorPlugin can not find method");
            result.notImplemented();
        }
    }
}
