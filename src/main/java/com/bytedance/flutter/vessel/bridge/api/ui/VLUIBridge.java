/*
 * Passes toast and loading requests from the bridge to the host UI service, always using the
 * Android Context of the view held by the bridge context. Only showToast validates its params; the
 * hide and loading methods forward the raw param object to the host. Each method replies with JSON
 * null on success, or with an error result when the service is not registered.
 */
package com.bytedance.flutter.vessel.bridge.api.ui;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostUIService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

/**
 * 处理toast/loading相关
 */
public class VLUIBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> showToast(IBridgeContext context, String method, JsonObject showToastParam) {
        if (GsonUtils.isNull(showToastParam.get("title")) || GsonUtils.isNull(showToastParam.get("duration"))) {
            return BridgeResult.createSingleErrorBridgeResult("invalid error params in [text, during]");
        }

        IHostUIService uiService = VesselServiceRegistry.getService(IHostUIService.class);
        if (uiService == null) {
            return BridgeResult.createSingleErrorBridgeResult("host ui service not registered");
        }

        String toastTitle = showToastParam.get("title").getAsString();
        // The duration is read as an int and passed as the toast type; the full param object
        // follows, so any further fields reach the host unchanged.
        int toastType = showToastParam.get("duration").getAsInt();

        uiService.showToast(context.getView().getContext(), toastTitle, toastType, showToastParam);
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> hideToast(IBridgeContext context, String method, JsonObject hideToastParam) {
        IHostUIService uiService = VesselServiceRegistry.getService(IHostUIService.class);
        if (uiService == null) {
            return BridgeResult.createSingleErrorBridgeResult("host ui service not registered");
        }
        uiService.hideToast(context.getView().getContext(), hideToastParam);
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> showLoading(IBridgeContext context, String method, JsonObject showLoadingParam) {
        IHostUIService uiService = VesselServiceRegistry.getService(IHostUIService.class);
        if (uiService == null) {
            return BridgeResult.createSingleErrorBridgeResult("host ui service not registered");
        }
        uiService.showLoading(context.getView().getContext(), showLoadingParam);
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> hideLoading(IBridgeContext context, String method, JsonObject hideLoadingParam) {
        IHostUIService uiService = VesselServiceRegistry.getService(IHostUIService.class);
        if (uiService == null) {
            return BridgeResult.createSingleErrorBridgeResult("host ui service not registered");
        }
        uiService.hideLoading(context.getView().getContext(), hideLoadingParam);
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

}
