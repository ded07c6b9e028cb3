/*
 * Reads host settings values for the bridge through IHostSettingsService. getSettings turns one
 * named value into a JSON primitive, and getAllSettings hands back the host's full settings as a
 * single primitive. Both methods answer with error results rather than throwing when the service
 * or the key is missing.
 */
package com.bytedance.flutter.vessel.bridge.api.settings;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostSettingsService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.bytedance.transbridgefluimpl.util.BridgeJson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Single;

/**
 * 获取宿主中的数据
 */
public class VLSettingsBridge extends BridgeModule {

    @SubMethod
    public Single<IBridgeResult> getSettings(IBridgeContext context, String method, JsonObject getParam) {
        String key = BridgeJson.optString(getParam, "name", null);
        boolean isFreeze = BridgeJson.optBoolean(getParam, "isFreeze", false);
        if (key == null) {
            return BridgeResult.createSingleErrorBridgeResult("settings key is null");
        }

        IHostSettingsService settingsService = VesselServiceRegistry.getService(IHostSettingsService.class);
        if (settingsService == null) {
            return BridgeResult.createSingleErrorBridgeResult("settings service is null");
        }

        Object result = settingsService.getSettings(key, isFreeze);

        JsonPrimitive
                jsonPrimitive;
        if (result instanceof String) {
            jsonPrimitive = new JsonPrimitive((String) result);
        } else if (result instanceof Number) {
            jsonPrimitive = new JsonPrimitive((Number) result);

        } else if (result instanceof Boolean) {
            jsonPrimitive = new JsonPrimitive((Boolean) result);
        } else {
            return BridgeResult.createSingleErrorBridgeResult("UnSupported result type.");
        }

        return BridgeResult.createSingleSuccessBridgeResult(jsonPrimitive);
    }

    @SubMethod
    public Single<IBridgeResult> getAllSettings(IBridgeContext context, String method, JsonObject getParam) {
        IHostSettingsService settingsService = VesselServiceRegistry.getService(IHostSettingsService.class);
        if (settingsService == null) {
            return BridgeResult.createSingleErrorBridgeResult("settings service is null");
        }
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(settingsService.getAllSettings()));
    }
}
