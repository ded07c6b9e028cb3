/*
 * Opens the host's share panel by forwarding the bridge call to IHostShareService, fetched from
 * the service registry on every call rather than cached.
 */
package com.bytedance.flutter.vessel.bridge.api.business;

import android.view.View;

import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.business.IHostShareService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.JsonObject;

import java.util.Map;

public class VLShareBridge extends BridgeModule {

    @SubMethod(isAsync = true)
    @SuppressWarnings("unchecked")
    public void showSharePanel(final IBridgeContext context, String method, JsonObject params, final Calls.RCallBack<Map> callback) {
        IHostShareService hostShareService = VesselServiceRegistry.getService(IHostShareService.class);
        if (hostShareService == null) {
            callback.onError(new VesselRuntimeException("宿主未实现该接口"));
        } else {
            // The Context comes from the bridge view's parent, not the view itself, and params and
            // callback go to the host unchanged, so the host decides when and how the callback
            // completes.
            hostShareService.showSharePanel(((View) context.getView().getParent()).getContext(), params,  callback);
        }
    }
}
