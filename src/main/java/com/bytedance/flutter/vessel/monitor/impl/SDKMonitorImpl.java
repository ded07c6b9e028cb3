/*
 * Forwards monitoring events to a monitoring SDK instance that is set up lazily on the first
 * event. That first call builds header info from shared app info, picks config and report endpoint
 * lists by VesselEnvironment.IS_OVERSEA, and initializes the SDK with the application context.
 * Only then does it fetch the instance that later events are sent to.
 */
package com.bytedance.flutter.vessel.monitor.impl;

import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.monitor.IMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKMonitorImpl implements IMonitor {
    private static final String SDK_APP_ID = "YOUR_SDK_APP_ID";

    /**
     * Set before any setup work runs, so initialization is attempted only once; if a later step
     * throws, it is never retried, mSdkMonitor stays null and every event is dropped.
     */
    private boolean mIgnited = false;
    private SDKMonitor mSdkMonitor;

    private void initSdkMonitor() {
        if (mIgnited) {
            return;
        }

        mIgnited = true;

        Map<String, String> commonInfo = VesselEnvironment.getCommonAppInfo();
        JSONObject headerInfo = new JSONObject();
        // A JSONException stops only the remaining header fields; fields already put stay, and
        // initialization carries on.
        try {
            headerInfo.put("device_id", commonInfo.get("deviceId"));
            headerInfo.put("host_aid", commonInfo.get("appId"));
            headerInfo.put("app_version", commonInfo.get("appVersion"));
            headerInfo.put("sdk_version", VesselEnvironment.getSdkVersion());
            headerInfo.put("channel", commonInfo.get("channel"));
            headerInfo.put("update_version_code", commonInfo.get("updateVersionCode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Config and report endpoint lists are both chosen by the region flag and registered under
        // the same app id before initMonitor is called.
        List<String> configUrlList = new ArrayList<>();
        if (VesselEnvironment.IS_OVERSEA) {
            configUrlList.add("https://metrics-global-1.example/monitor/appmonitor/v2/settings");
            configUrlList.add("https://metrics-global-2.example/monitor/appmonitor/v2/settings");
        } else {
            configUrlList.add("https://metrics-1.example/monitor/appmonitor/v2/settings");
            configUrlList.add("https://metrics-config.example/monitor/appmonitor/v2/settings");
        }
        SDKMonitorUtils.setConfigUrl(SDK_APP_ID, configUrlList);

        List<String> reportUrlList = new ArrayList<>();
        if (VesselEnvironment.IS_OVERSEA) {
            reportUrlList.add("https://metrics-global-1.example/monitor/collect/");
            reportUrlList.add("https://metrics-global-2.example/monitor/collect/");
        } else {
            reportUrlList.add("https://metrics-1.example/monitor/collect/");
            reportUrlList.add("https://metrics-2.example/monitor/collect/");
            reportUrlList.add("https://metrics-3.example/monitor/collect/");
            reportUrlList.add("https://metrics-4.example/monitor/collect/");
        }
        SDKMonitorUtils.setDefaultReportUrl(SDK_APP_ID, reportUrlList);

        SDKMonitorUtils.initMonitor(VesselManager.getInstance().getContext().getApplicationContext(), SDK_APP_ID,
                headerInfo, new SDKMonitor.IGetExtendParams() {
            @Override
            public Map<String, String> getCommonParams() {
                // Common params carry oversea=1 only when IS_OVERSEA is set; otherwise the map is
                // empty.
                Map<String, String> extendParams = new HashMap<>();
                if (VesselEnvironment.IS_OVERSEA) {
                    extendParams.put("oversea", "1");
                }
                return extendParams;
            }

            @Override
            public String getSessionId() {
                return null;
            }
        });

        // Fetched under the same app id after init; if this is null, monitorEvent silently drops
        // events.
        mSdkMonitor = SDKMonitorUtils.getInstance(SDK_APP_ID);
    }

    @Override
    public void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extraLog) {
        // Setup happens on the first event, so constructing this class touches no SDK state and
        // needs no context.
        initSdkMonitor();

        if (mSdkMonitor == null) {
            return;
        }

        mSdkMonitor.monitorEvent(serviceName, category, metric, extraLog);
    }
}
