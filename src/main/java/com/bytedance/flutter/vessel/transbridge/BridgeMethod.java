package com.bytedance.flutter.vessel.transbridge;

import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.models.BridgeMethods;
import com.google.gson.JsonObject;

import io.reactivex.Single;

/**
 * A single vessel bridge method, registered under its full name ("Orientation.setDeviceOrientation").
 */
public abstract class BridgeMethod extends BridgeMethods.PublicMethod {
    @Override
    public abstract Single<IBridgeResult> call(IBridgeContext context, String method, JsonObject params);
}
