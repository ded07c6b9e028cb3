package com.bytedance.flutter.vessel.monitor;

import com.bytedance.flutter.vessel.utils.log.VesselLog;

import io.flutter.plugin.a.j;
import io.flutter.plugin.a.k;
import io.flutter.plugin.a.m;

import org.json.JSONObject;

/**
 * Forwards monitorEvent to VesselMonitor. Any other method is answered as not implemented.
 */
public class MonitorPlugin implements k.c {

    public static void registerWith(m.c registrar) {
        final k channel = new k(registrar.d(), "vessel/monitor");
        channel.setMethodCallHandler(new MonitorPlugin());
    }

    @Override
    public void onMethodCall(j call, k.d result) {
        if ("monitorEvent".equals(call.a)) {
            String serviceName = call.a("serviceName");
            String categoryJson = call.a("category");
            String metricJson = call.a("metric");
            String extraLogJson = call.a("extraLog");

            // Each argument is parsed on its own. A missing or malformed one becomes null while
            // the others are still dispatched.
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
            // Replies with success even when some arguments failed to parse.
            result.success(null);
        } else {
            VesselLog.e("flutter", "MonitorPlugin can not find method");
            result.notImplemented();
        }
    }
}
