/*
 * Passes a pay request from the bridge straight to the host's IHostPayService, which is looked up
 * on each call, so a service registered later is still found.
 */
package com.bytedance.flutter.vessel.bridge.api.business;

import android.view.View;

import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.business.IHostPayService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;

import java.util.Map;

public class VLPayBridge extends BridgeModule {

    /**
     * Asynchronous: no value is returned, and the result reaches the caller only through callback,
     * which gets the error itself when no service is registered and is otherwise handed to the
     * host to complete.
     */
    @SubMethod(isAsync = true)
    @SuppressWarnings("unchecked")
    public void pay(final IBridgeContext context, String method, JsonObject params, final Calls.RCallBack<Map> callback) {
        IHostPayService hostPayService = VesselServiceRegistry.getService(IHostPayService.class);
        if (hostPayService == null) {
            callback.onError(new VesselRuntimeException("宿主未实现该接口"));
        } else {
            hostPayService.pay(((View) context.getView().getParent()).getContext(), params,  callback);
        }
    }
}
