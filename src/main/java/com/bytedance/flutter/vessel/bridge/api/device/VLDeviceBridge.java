/*
 * Builds one flat JSON object of device and screen facts from DeviceUtils and the VesselManager's
 * Context, and returns it as an immediate success; it needs no host service, so it has no error
 * path.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import android.content.Context;

import com.bytedance.flutter.vessel.VesselManager;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLDeviceBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> getSystemInfo(final IBridgeContext context, String method, JsonObject params) {
        JsonObject result = new JsonObject();
        Context applicationContext = VesselManager.getInstance().getContext();
        result.addProperty("brand", DeviceUtils.getManufacturer());
        result.addProperty("model", DeviceUtils.getModel());
        // 16 to pt
        result.addProperty("pixelRadio", DeviceUtils.dp2px(16f) / 16f);
        result.addProperty("screenWidth", DeviceUtils.getScreenWidth(applicationContext));
        result.addProperty("screenHeight", DeviceUtils.getScreenHeight(applicationContext));
        result.addProperty("wifiEnabled", DeviceUtils.getWifiEnabled(applicationContext));
        result.addProperty("platform", "android");
        // String concatenation with no separator: the version name is followed directly by the
        // version code.
        result.addProperty("system", DeviceUtils.getSDKVersionName() + DeviceUtils.getSDKVersionCode());
        result.addProperty("statusBarHeight", DeviceUtils.getStatusBarHeight());
        return BridgeResult.createSingleSuccessBridgeResult(result);
    }
}
