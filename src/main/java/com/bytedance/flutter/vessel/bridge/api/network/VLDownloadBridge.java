/*
 * Cancels a host download task from the bridge: call looks up the host task service, checks that
 * the params carry an id, passes that id as an int to cancelDownload, and answers with a JSON null
 * success result.
 */
package com.bytedance.flutter.vessel.bridge.api.network;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.network.IHostTaskService;
import com.bytedance.flutter.vessel.transbridge.BridgeMethod;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Single;

public class VLDownloadBridge extends BridgeMethod {

    public VLDownloadBridge() {
    }

    @Override
    public Single<IBridgeResult> call(IBridgeContext context, String method, JsonObject params) {
        IHostTaskService taskService = VesselServiceRegistry.getService(IHostTaskService.class);
        if (taskService == null) {
            return BridgeResult.createSingleErrorBridgeResult("IHostTaskService can not find");
        }

        if (GsonUtils.isNull(params.get("id"))) {
            return BridgeResult.createSingleErrorBridgeResult("must have id param");
        }
        taskService.cancelDownload(params.get("id").getAsInt());
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

}
