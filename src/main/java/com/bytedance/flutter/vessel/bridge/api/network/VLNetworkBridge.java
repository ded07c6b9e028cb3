/*
 * Forwards network work from the bridge to the host network service, which is fetched from
 * VesselServiceRegistry on every call. The two async sub-methods report problems by passing an
 * exception to the caller's callback; otherwise they hand that callback to the host along with the
 * request. The two sync sub-methods return a Single that holds either an error result or a success
 * result wrapping the host's return value. Each method checks only that the service exists and
 * that a url is present, and every other field in the params goes to the host untouched.
 */
package com.bytedance.flutter.vessel.bridge.api.network;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.network.IHostNetworkService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Single;

import java.util.Map;

public class VLNetworkBridge extends BridgeModule {



    @SubMethod(isAsync = true)
    public void postMultiPart(IBridgeContext context, String method, JsonObject params, Calls.RCallBack<Map> jsCallback) {
        IHostNetworkService networkService = VesselServiceRegistry.getService(
                IHostNetworkService.class);
        if (networkService == null) {
            jsCallback.onError(new IllegalStateException("IHostNetworkService can not found"));
            return;
        }
        if (GsonUtils.isNull(params.get("url"))) {
            jsCallback.onError(new IllegalArgumentException("url is null"));
            return;
        }

        // The view, the full params object and the callback all go to the host; the bridge adds
        // nothing to them and reports nothing itself on success.
        networkService.postMultiPart(context.getView(), params, jsCallback);

    }

    @SubMethod(isAsync = true)
    public void doRequest(IBridgeContext context, String method, JsonObject params, Calls.RCallBack<Map> jsCallback) {
        IHostNetworkService networkService = VesselServiceRegistry.getService(
                IHostNetworkService.class);
        if (networkService == null) {
            jsCallback.onError(new IllegalStateException("IHostNetworkService can not found"));
            return;
        }
        if (GsonUtils.isNull(params.get("url"))) {
            jsCallback.onError(new IllegalArgumentException("url is null"));
            return;
        }

        networkService.request(context.getView(), params, jsCallback);

    }

    @SubMethod
    public Single<IBridgeResult> doDownloadFile(IBridgeContext context, String method, JsonObject downloadParam) {
        IHostNetworkService networkService = VesselServiceRegistry.getService(IHostNetworkService.class);
        if (networkService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        if (GsonUtils.isNull(downloadParam.get("url"))) {
            return BridgeResult.createSingleErrorBridgeResult("invalid download params in [url]");
        }
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(networkService.doDownloadFile(context.getView(), downloadParam)));
    }

    @SubMethod
    public Single<IBridgeResult> doUploadFile(IBridgeContext context, String method, JsonObject uploadParam) {
        IHostNetworkService networkService = VesselServiceRegistry.getService(IHostNetworkService.class);
        if (networkService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        if (GsonUtils.isNull(uploadParam.get("url"))) {
            return BridgeResult.createSingleErrorBridgeResult("invalid upload params in [url]");
        }
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(networkService.doUploadFile(context.getView(), uploadParam)));
    }
}
