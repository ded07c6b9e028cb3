/* Stand-in for the common library's analytics helpers. */
package com.ss.android.common.lib;

import org.json.JSONObject;

public class AppLogNewUtils {
    /** A deep copy of the object, or null for null (or when it cannot be copied). */
    public static JSONObject copyJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        com.bytedance.applog.AppLog.onEventV3(event, params);
    }
}
