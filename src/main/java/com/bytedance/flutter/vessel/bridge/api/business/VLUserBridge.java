/*
 * Exposes the host's user account operations (reading user info, logging in and out) to the
 * bridge. Each method fetches IHostUserService from the registry on every call and turns a missing
 * service into an error result instead of calling through. Results are wrapped in a Single holding
 * a bridge result.
 */
package com.bytedance.flutter.vessel.bridge.api.business;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.business.IHostUserService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLUserBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> getUserInfo(final IBridgeContext context, String method, JsonObject params) {
        IHostUserService hostUserService = VesselServiceRegistry.getService(IHostUserService.class);
        if (hostUserService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        } else {
            // Whatever object the host returns is serialised through its toJsonObj, and that JSON
            // becomes the success payload.
            return BridgeResult.createSingleSuccessBridgeResult(hostUserService.getUserInfo(params).toJsonObj());
        }
    }

    /**
     * Unlike the other bridges, login gives the host the context of the bridge view itself rather
     * than of its parent.
     */
    @SubMethod
    public Single<IBridgeResult> login(final IBridgeContext context, String method, JsonObject params) {
        IHostUserService hostUserService = VesselServiceRegistry.getService(IHostUserService.class);
        if (hostUserService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        } else {
            // 登录当前页面触发登录
            hostUserService.login(context.getView().getContext(), params);
            // Success is reported as soon as login has been requested; it carries JsonNull and
            // says nothing about whether the user actually logged in.
            return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
        }
    }

    @SubMethod
    public Single<IBridgeResult> logout(final IBridgeContext context, String method, JsonObject params) {
        IHostUserService hostUserService = VesselServiceRegistry.getService(IHostUserService.class);
        if (hostUserService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        } else {
            hostUserService.logout(params);
            return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
        }
    }
}
