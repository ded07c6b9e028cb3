/*
 * Monitoring contract for reporting events, durations and status codes under a service name, with
 * optional JSON payloads, plus a per-service on/off switch query.
 */
package com.ss.android.common.slardar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public interface IMonitor {

    void monitorDuration(@NonNull String service, @Nullable JSONObject jsonObject, @Nullable JSONObject jsonObject1);
    void monitorEvent(@NonNull String service, @Nullable JSONObject logTypeJsonObj,
            @Nullable JSONObject jsonObject, @Nullable JSONObject jsonObject1);
    void monitorStatusAndDuration(@NonNull String service, int status, @Nullable JSONObject categoryJsonObject, @Nullable JSONObject metricJsonObject);
    void monitorStatusRate(@NonNull String service, int status, @Nullable JSONObject jsonObject);
    boolean getServiceSwitch(@NonNull String service);
}
