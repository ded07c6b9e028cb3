/*
 * Forwards analytics events from the bridge to the host's IHostTrackService in two payload shapes.
 * send passes separate fields and fills in defaults for absent ones, while sendV3 passes only an
 * event name and an extras map. Both return a Single that holds JsonNull on success or the
 * throwable's message on failure. When no host service is registered, they return a fixed error
 * message.
 */
package com.bytedance.flutter.vessel.bridge.api.monitor;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.Map;

public class VLTrackBridge extends BridgeModule {
  @SubMethod
  public Single<IBridgeResult> send(final IBridgeContext bridgeContext, final String id,
                               final JsonObject eventData) {
    IHostTrackService hostTrackService = VesselServiceRegistry.getService(IHostTrackService.class);
    if (hostTrackService == null) return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");

    try {
      // "event" is the only required key. A missing one yields a NullPointerException, which the
      // catch turns into an error result.
      String event = eventData.get("event").getAsString();
      // When GsonUtils.isNull reports an element as missing or null, category and label fall back
      // to null, and value and extValue fall back to 0L. The host therefore receives the same 0
      // for "value": 0 and for an absent "value".
      String category = GsonUtils.isNull(eventData.get("category")) ? null : eventData.get("category").getAsString();
      String label = GsonUtils.isNull(eventData.get("label")) ? null : eventData.get("label").getAsString();
      long value = GsonUtils.isNull(eventData.get("value")) ? 0L : eventData.get("value").getAsLong();
      long extValue = GsonUtils.isNull(eventData.get("extValue")) ? 0L : eventData.get("extValue").getAsLong();
      // "extMap" has to be a JSON object here, because getAsJsonObject throws
      // IllegalStateException for an array or primitive and the call ends as an error result. It
      // is converted with fromJsonToMap, whereas sendV3 uses fromJson with Map.class.
      Map extMap = GsonUtils.isNull(eventData.get("extMap")) ? null : GsonUtils.fromJsonToMap(eventData.get("extMap").getAsJsonObject());
      hostTrackService.sendEvent(event, category, label, value, extValue, extMap);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }

  @SubMethod
  public Single<IBridgeResult> sendV3(final IBridgeContext bridgeContext, final String id,
                                 final JsonObject eventData) {
    IHostTrackService hostTrackService = VesselServiceRegistry.getService(IHostTrackService.class);
    if (hostTrackService == null) {
      return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
    }

    try {
      String event = eventData.get("event").getAsString();
      JsonElement extMap = eventData.get("extMap");
      // An absent or JSON-null "extMap" reaches the host as a null map and is not converted. Any
      // other element is passed to GsonUtils.fromJson as a Map, and a conversion failure is caught
      // below.
      Map extrasMap = GsonUtils.isNull(extMap) ? null : GsonUtils.fromJson(extMap, Map.class);
      hostTrackService.sendEventV3(event, extrasMap);
      return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    } catch (Throwable throwable) {
      return BridgeResult.createSingleErrorBridgeResult(throwable.getMessage());
    }
  }
}
