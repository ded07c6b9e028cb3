package com.ss.android.saveu;

import android.content.Context;

import org.json.JSONObject;

/** The host's monitor, told about patch and plugin download/apply steps. */
public interface MonitorListener {

    void monitorStatusRate(String serviceName, int status, JSONObject extra);

    void monitorPatch(String serviceName, int status, JSONObject extra);

    void onEvent(Context context, String category, String tag, long value, long extValue, JSONObject extra);
}
