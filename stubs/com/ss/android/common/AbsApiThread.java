/*
 * Stand-in for the app-common API thread base class: only its answer check, which the settings
 * fetchers use.
 */
package com.ss.android.common;

import org.json.JSONObject;

public abstract class AbsApiThread extends Thread {

    /** True when the answer is a JSON object whose "message" is "success". */
    public static boolean isApiSuccess(String response) {
        if (response == null || response.isEmpty()) {
            return false;
        }
        try {
            return "success".equals(new JSONObject(response).optString("message"));
        } catch (Exception e) {
            return false;
        }
    }
}
