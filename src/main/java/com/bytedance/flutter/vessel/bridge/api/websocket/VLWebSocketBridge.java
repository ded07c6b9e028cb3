/*
 * Bridges WebSocket calls to the host IHostWebSocketService and keeps a static, lazily created map
 * from each socket id to a weak reference of the view that opened it. connect adds an entry,
 * disconnect removes one, and the static getView lets other code find the view for a socket id
 * without keeping that view alive. isConnected and sendPayload only forward to the host and report
 * its boolean answer.
 */
package com.bytedance.flutter.vessel.bridge.api.websocket;

import android.util.SparseArray;
import android.view.View;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.websocket.IHostWebSocketService;
import com.bytedance.flutter.vessel.transbridge.BridgeModule;
import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.Single;

import java.lang.ref.WeakReference;

public class VLWebSocketBridge extends BridgeModule {

    // Views that opened each socket, keyed by socket id
    private static SparseArray<WeakReference<View>> sViewSparseArray;

    @SubMethod
    public Single<IBridgeResult> connect(IBridgeContext context, String method, JsonObject params) {
        IHostWebSocketService webSocketService = VesselServiceRegistry.getService(IHostWebSocketService.class);
        if (webSocketService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        // returned as-is when connecting fails
        int socketId = -9999;
        try {
            socketId = webSocketService.connect(params.getAsJsonObject("config"));
            if (sViewSparseArray == null) {
                sViewSparseArray = new SparseArray<>();
            }
            // If the host hands out an id that is already in the map, the earlier entry is
            // replaced, so the newest view wins.
            sViewSparseArray.put(socketId, new WeakReference<>(context.getView()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(socketId));
    }

    @SubMethod
    public Single<IBridgeResult> disconnect(IBridgeContext context, String method, JsonObject params) {
        IHostWebSocketService webSocketService = VesselServiceRegistry.getService(IHostWebSocketService.class);
        if (webSocketService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        int socketId = params.get("socketId").getAsInt();
        // The host disconnect runs before the entry is removed; if no connect ever created the
        // map, there is nothing to remove and the null check skips it.
        webSocketService.disconnect(socketId);
        if (sViewSparseArray != null) {
            sViewSparseArray.delete(socketId);
        }
        return BridgeResult.createSingleSuccessBridgeResult(JsonNull.INSTANCE);
    }

    @SubMethod
    public Single<IBridgeResult> isConnected(IBridgeContext context, String method, JsonObject params) {
        IHostWebSocketService webSocketService = VesselServiceRegistry.getService(IHostWebSocketService.class);
        if (webSocketService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        int socketId = params.get("socketId").getAsInt();
        boolean isConnected = webSocketService.isConnected(socketId);
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(isConnected));
    }

    @SubMethod
    public Single<IBridgeResult> sendPayload(IBridgeContext context, String method, JsonObject sendPayloadParam) {
        IHostWebSocketService webSocketService = VesselServiceRegistry.getService(IHostWebSocketService.class);
        if (webSocketService == null) {
            return BridgeResult.createSingleErrorBridgeResult("宿主未实现该接口");
        }
        int socketId = sendPayloadParam.get("socketId").getAsInt();
        // The payload object goes to the host untouched, and the host's boolean, even false, is
        // returned inside a success result rather than as an error.
        JsonObject payload = sendPayloadParam.getAsJsonObject("payload");
        boolean isSuccess = webSocketService.sendPayload(socketId, payload);
        return BridgeResult.createSingleSuccessBridgeResult(new JsonPrimitive(isSuccess));
    }

    /**
     * Returns null when no connect has created the map yet, when the id was never stored or was
     * removed by disconnect, or when the view has been garbage collected.
     */
    public static View getView(int socketId) {
        if (sViewSparseArray == null) {
            return null;
        }
        WeakReference<View> viewWeakReference = sViewSparseArray.get(socketId);
        if (viewWeakReference != null && viewWeakReference.get() != null) {
            return viewWeakReference.get();
        } else {
            return null;
        }
    }

}
