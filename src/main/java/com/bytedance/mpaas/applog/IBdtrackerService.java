/*
 * Declares the tracking operations that callers reach through the service registry: event
 * reporting, activity resume and pause notices, device, user and session identifiers, and common
 * request parameters.
 */
package com.bytedance.mpaas.applog;

import com.bytedance.news.common.service.manager.IService;

import java.util.Map;

import org.json.JSONObject;

public interface IBdtrackerService extends IService {

    void onEventV3(String event, JSONObject params);

    void onActivityResume(String activityName,int hashCode);

    void onActivityPaused();

    String getDeviceId();

    String getUserId();

    String getSessionId();

    String addCommonParams(String url, boolean post);

    void putCommonParams( Map<String, String> commonParams, boolean sync);

}
