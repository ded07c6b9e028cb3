/*
 * Forwards monitoring, error-reporting and log-upload requests from the bridge to the host's
 * IHostMonitorService. Every method looks the service up in VesselServiceRegistry on each call and
 * fails with a fixed message when none is registered. It then reads named keys from the JSON
 * payload and passes them directly to the matching host method. The six synchronous methods return
 * a Single holding JsonNull on success or the throwable's message on failure. The two async
 * methods, marked isAsync = true, pass their RCallBack to the host to complete. They call onError
 * themselves only when the lookup fails or something in their try block throws.
 */
package com.bytedance.flutter.vessel.bridge.api.monitor;

import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.monitor.VesselMonitor;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import org.json.JSONObject;

import java.util.Map;

public class VLMonitorBridge extends BridgeModule {
  @SubMethod
  public Single<IBridgeResult> monitorDuration(final IBridgeContext bridgeContext, final String id,
                                          final JsonObject data) {
    // Returning early keeps every later step free of null checks on the service.
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      // "serviceName" is required. A missing key gives a null element and a NullPointerException,
      // which the catch turns into an error result instead of a crash.
      String serviceName = data.get("serviceName").getAsString();
      // Optional objects are converted into org.json JSONObject values, the type the host API
      // takes. The null default passed to GsonUtils.getJSONObject is the fallback the helper can
      // hand back.
      JSONObject duration = GsonUtils.getJSONObject(data, "duration", null);
      JSONObject extraLog = GsonUtils.getJSONObject(data, "extraLog", null);
      hostMonitorService.monitorDuration(serviceName, duration, extraLog);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }


  @SubMethod
  public Single<IBridgeResult> monitorStatusRate(final IBridgeContext bridgeContext, final String id,
                                            final JsonObject data) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      String serviceName = data.get("serviceName").getAsString();
      // getAsInt accepts a JSON number or a numeric string. A fractional number is truncated, so
      // 2.7 becomes 2, and a non-numeric string such as "ok" throws NumberFormatException, which
      // is caught below.
      int status = data.get("status").getAsInt();
      JSONObject extraLog = GsonUtils.getJSONObject(data, "extraLog", null);
      hostMonitorService.monitorStatusRate(serviceName, status, extraLog);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }

  @SubMethod
  public Single<IBridgeResult> monitorStatusAndDuration(final IBridgeContext bridgeContext, final String id,
                                                   final JsonObject data) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      // This combines the required fields of the two methods above: "serviceName" and an integer
      // "status", plus the optional "duration" and "extraLog" objects.
      String serviceName = data.get("serviceName").getAsString();
      int status = data.get("status").getAsInt();
      JSONObject duration = GsonUtils.getJSONObject(data, "duration", null);
      JSONObject extraLog = GsonUtils.getJSONObject(data, "extraLog", null);
      hostMonitorService.monitorStatusAndDuration(serviceName, status, duration, extraLog);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }

  @SubMethod
  public Single<IBridgeResult> monitorCommonLog(final IBridgeContext bridgeContext, final String id,
                                           final JsonObject data) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      // Here "logType" is the only required key, in place of "serviceName".
      String logType = data.get("logType").getAsString();
      JSONObject extraLog = GsonUtils.getJSONObject(data, "extraLog", null);
      hostMonitorService.monitorCommonLog(logType, extraLog);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }

  @SubMethod
  public Single<IBridgeResult> monitorEvent(final IBridgeContext bridgeContext, final String id,
                                       final JsonObject data) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      String serviceName = data.get("serviceName").getAsString();
      // "category", "metric" and "extraLog" are all optional objects with null defaults. Only a
      // failure to read "serviceName" aborts the call.
      JSONObject category = GsonUtils.getJSONObject(data, "category", null);
      JSONObject metric = GsonUtils.getJSONObject(data, "metric", null);
      JSONObject extraLog = GsonUtils.getJSONObject(data, "extraLog", null);
      hostMonitorService.monitorEvent(serviceName, category, metric, extraLog);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }

  @SubMethod
  public Single<IBridgeResult> monitorPerformance(final IBridgeContext bridgeContext, final String id,
                                             final JsonObject data) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      String serviceName = data.get("serviceName").getAsString();
      // "metricSwitchName" goes through GsonUtils.getString with a null default. Unlike
      // "serviceName", it is not fetched with a direct get, so it does not hit the
      // NullPointerException path for a missing key.
      String metricSwitchName = GsonUtils.getString(data, "metricSwitchName", null);
      JSONObject extraValuesMap = GsonUtils.getJSONObject(data, "extraValuesMap", null);
      JSONObject extraStatusMap = GsonUtils.getJSONObject(data, "extraStatusMap", null);
      JSONObject extMap = GsonUtils.getJSONObject(data, "extMap", null);
      hostMonitorService.monitorPerformance(serviceName, metricSwitchName, extraValuesMap, extraStatusMap, extMap);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }


  @SubMethod(isAsync = true)
  public void monitorDartError(final IBridgeContext bridgeContext, final String id,
                               final JsonObject data, final Calls.RCallBack<Boolean> callback) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    // With no host service, the error goes through the callback, and the early return also skips
    // the error-count event at the end.
    if (hostMonitorService == null) {
      callback.onError(new VesselRuntimeException("宿主未实现该接口"));
      return;
    }

    try {
      String error = data.get("error").getAsString();
      JsonElement customData = data.get("customData");
      // The isNull check runs first so that an absent or JSON-null "customData" reaches the host
      // as a null Map and is never handed to GsonUtils.fromJson. "customLongData" follows the same
      // rule.
      Map customDataMap = GsonUtils.isNull(customData) ? null : GsonUtils.fromJson(customData, Map.class);
      JsonElement customLongData = data.get("customLongData");
      Map customLongDataMap = GsonUtils.isNull(customLongData) ? null : GsonUtils.fromJson(customLongData, Map.class);
      // The callback is handed on here, and this method never calls onSuccess itself.
      hostMonitorService.reportDartError(error, customDataMap, customLongDataMap, callback);
    } catch (Throwable throwable) {
      callback.onError(throwable);
    }

    // This runs after the try/catch, so an error-count event is sent both when the report was
    // handed to the host and when parsing or the host call threw. It is not sent when the service
    // lookup failed.
    VesselMonitor.getInstance().sendErrorCountEvent();
  }

  @SubMethod(isAsync = true)
  public void uploadALog(final IBridgeContext bridgeContext, final String id,
                         final JsonObject data, final Calls.RCallBack<Boolean> callback) {
    IHostMonitorService hostMonitorService = VesselServiceRegistry.getService(IHostMonitorService.class);
    if (hostMonitorService == null) {
      callback.onError(new VesselRuntimeException("宿主未实现该接口"));
      return;
    }

    try {
      // "scene", "beginTime" and "endTime" are all required. A missing key, or a value that is not
      // numeric for either time, ends in onError.
      String scene = data.get("scene").getAsString();
      // Both times are epoch milliseconds, so they are read as long.
      long beginTime = data.get("beginTime").getAsLong();
      long endTime = data.get("endTime").getAsLong();

      // As in monitorDartError, the host completes the callback, and this method only reports
      // errors raised before or during the handoff.
      hostMonitorService.uploadLog(scene, beginTime, endTime, callback);
    } catch (Throwable e) {
      callback.onError(e);
    }
  }
}
