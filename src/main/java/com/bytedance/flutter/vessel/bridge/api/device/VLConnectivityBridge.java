/*
 * Answers network queries from the bridge by asking the host's IHostConnectivityService, looked up
 * on every call, and wrapping the plain value it returns in a JsonPrimitive as the success
 * payload; with no service registered, both methods return the same error result.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.device.IHostConnectivityService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Single;

public class VLConnectivityBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> _checkConnectivity(final IBridgeContext context, String method, JsonObject params) {
        IHostConnectivityService hostConnectivityService = VesselServiceRegistry.getService(IHostConnectivityService.class);
        if (hostConnectivityService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        } else {
            // The value from checkConnectivity becomes a bare JSON primitive, not an object, so
            // the caller receives the value itself with no field name around it.
            return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(hostConnectivityService.checkConnectivity()));
        }
    }


    @SubMethod
    public Single<IBridgeResult> getWifiName(final IBridgeContext context, String method, JsonObject params) {
        IHostConnectivityService hostConnectivityService = VesselServiceRegistry.getService(IHostConnectivityService.class);
        if (hostConnectivityService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        } else {
            // The Wi-Fi name is passed on exactly as the host reports it; this bridge adds no
            // formatting or fallback.
            return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(hostConnectivityService.getWifiName()));
        }
    }
}
