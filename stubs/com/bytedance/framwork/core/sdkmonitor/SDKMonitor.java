/*
 * Stand-in for the SDK monitor (one per SDK app id): records queued and reported like the app
 * monitor, with the SDK's own header.
 */
package com.bytedance.framwork.core.sdkmonitor;

import com.bytedance.framwork.core.monitor.MonitorBatch;

import org.json.JSONObject;

import java.util.Map;

public class SDKMonitor {

    public interface IGetCommonParams {
        String getSessionId();
    }

    public interface IGetExtendParams {
        Map<String, String> getCommonParams();

        String getSessionId();
    }

    final String mAppId;
    final MonitorBatch mBatch;
    IGetCommonParams mCommonParams;
    IGetExtendParams mExtendParams;

    SDKMonitor(String appId, MonitorBatch batch) {
        mAppId = appId;
        mBatch = batch;
    }

    private JSONObject withSession(JSONObject record) {
        try {
            String session = mExtendParams != null ? mExtendParams.getSessionId()
                    : mCommonParams != null ? mCommonParams.getSessionId() : null;
            if (session != null) {
                record.put("session_id", session);
            }
            if (mExtendParams != null && mExtendParams.getCommonParams() != null) {
                record.put("extend", new JSONObject(mExtendParams.getCommonParams()));
            }
        } catch (Exception ignored) {
        }
        return record;
    }

    public void monitorDuration(String service, JSONObject duration, JSONObject extra) {
        mBatch.add(withSession(MonitorBatch.record("sdk_monitor", service, "metric", duration, "extra", extra)));
    }

    public void monitorEvent(String service, JSONObject category, JSONObject metric, JSONObject extra) {
        mBatch.add(withSession(MonitorBatch.record("sdk_monitor", service, "category", category, "metric", metric, "extra", extra)));
    }

    public void monitorStatusAndDuration(String service, int status, JSONObject duration, JSONObject extra) {
        mBatch.add(withSession(MonitorBatch.record("sdk_monitor", service, "status", status, "metric", duration, "extra", extra)));
    }

    public void monitorStatusRate(String service, int status, JSONObject extra) {
        mBatch.add(withSession(MonitorBatch.record("sdk_monitor", service, "status", status, "extra", extra)));
    }

    /** Every service is on unless the SDK was switched off through SDKMonitorUtils. */
    public boolean getServiceSwitch(String service) {
        return !SDKMonitorUtils.isServiceOff(mAppId, service);
    }

    public boolean flush() {
        return mBatch.flush();
    }
}
