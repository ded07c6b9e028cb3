/*
 * Sends analytics events from the bridge. sendEvent goes to MobClickCombiner.onEvent with the app
 * context taken from VesselManager, and sendEventV3 goes to AppLogNewUtils.onEventV3.
 */
package com.bytedance.flutter.vessel.impl.monitor;

import android.content.Context;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.MobClickCombiner;

import java.util.Map;

import org.json.JSONObject;

public class HostTrackImpl implements IHostTrackService {

    @Override
    public void sendEvent(String eventName, String category, String label, long eventValue, long ext_value, Map<String, String> params) {
        Context context = VesselManager.getInstance().getContext();
        JSONObject params_json = null;
        // A null params map is passed on as a null JSONObject rather than an empty one; otherwise
        // each entry becomes a string field.
        if (params != null) {
            params_json = new JSONObject(params);
        }
        // Category is passed before eventName here, the reverse of this method's own parameter
        // order.
        MobClickCombiner.onEvent(context, category, eventName, label, eventValue, ext_value, params_json);
    }

    @Override
    public void sendEventV3(String event, Map<String, String> params) {
        JSONObject params_json = null;
        if (params != null) {
            params_json = new JSONObject(params);
        }
        AppLogNewUtils.onEventV3(event, params_json);
    }
}
