/*
 * Implements IBdtrackerService as a thin pass-through to the static AppLog API, so registry
 * callers need no direct AppLog dependency; it holds no state of its own.
 */
package com.bytedance.mpaas.bdtracker;

import com.bytedance.applog.AppLog;
import com.bytedance.mpaas.applog.IBdtrackerService;

import java.util.Map;

import org.json.JSONObject;

public class BdtrackerService implements IBdtrackerService {
    @Override
    public void onEventV3(String event, JSONObject params) {
        AppLog.onEventV3(event, params);
    }

    @Override
    public void onActivityResume(String activityName,int hashCode) {
        AppLog.onActivityResumed(activityName, hashCode);
    }

    @Override
    public void onActivityPaused() {
        AppLog.onActivityPause();
    }

    @Override
    public String getDeviceId() {
        return AppLog.getDid();
    }

    @Override
    public String getUserId() {
        return AppLog.getUserUniqueID();
    }

    @Override
    public String getSessionId() {
        // No session id is exposed, so callers always get null.
        return null;
    }

    @Override
    public String addCommonParams(String url, boolean post) {
        // Returns the URL as AppLog rewrites it with common parameters; the post flag is handed
        // through unchanged.
        return AppLog.addCommonParams(url, post);
    }

    @Override
    public void putCommonParams(Map<String, String> commonParams, boolean sync) {
        AppLog.putCommonParams(commonParams, sync);
    }
}
