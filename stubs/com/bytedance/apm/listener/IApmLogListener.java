/* Stand-in for the APM SDK's log listener: told about each record the APM stand-in reports. */
package com.bytedance.apm.listener;

import org.json.JSONObject;

public interface IApmLogListener {
    void onLog(String logType, String message, JSONObject data);
}
