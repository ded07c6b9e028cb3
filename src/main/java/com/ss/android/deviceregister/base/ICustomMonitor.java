package com.ss.android.deviceregister.base;

import org.json.JSONObject;

/** Receives the register outcome as a status record (0 = success, 1 = failure). */
public interface ICustomMonitor {
    void monitorStatusRate(String serviceName, int status, JSONObject extra);
}
