/*
 * Bridges a Flutter-side WebSocket API onto the host's persistent channel SDK. connect builds a
 * channel description from caller JSON plus app-wide info and registers it, and sendPayload turns
 * a JSON message into an SDK message. The two callback methods turn SDK connection events and
 * incoming messages into JSON events pushed to the view that owns the socket. mSocketIdList ties
 * these together: connect adds an id, callbacks ignore ids not in it, and close or failure events
 * remove it, so events only flow for channels opened here that have not ended.
 */
package com.bytedance.flutter.vessel.impl.wschannel;

import com.bytedance.common.wschannel.ChannelInfo;
import com.bytedance.common.wschannel.WsChannelSdk;
import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.event.ConnectionState;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.flutter.vessel.VesselEnvironment;
import com.bytedance.flutter.vessel.bridge.api.websocket.VLWebSocketBridge;
import com.bytedance.flutter.vessel.bridge.event.VesselEventCenter;
import com.bytedance.flutter.vessel.host.api.websocket.IHostWebSocketService;
import com.bytedance.flutter.vessel.utils.ByteUtils;
import com.bytedance.flutter.vessel.utils.GsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class HostWsChannelImpl implements OnMessageReceiveListener, IHostWebSocketService {
    /**
     * Ids of channels registered through connect that have not yet closed or failed; a
     * copy-on-write set, so membership checks and updates need no external locking.
     */
    private Set<Integer> mSocketIdList = new CopyOnWriteArraySet<>();

    @Override
    public int connect(JsonObject params) {
        // channelId, fPId and appKey are read without checks, and the channel id doubles as the
        // socket id returned on success.
        int channelId = params.get("channelId").getAsInt();
        int fPID = params.get("fPId").getAsInt();
        String appKey = params.get("appKey").getAsString();

        JsonArray urlsArray = params.getAsJsonArray("urls");
        // urls is optional; when the key is absent or JSON null, null is handed to the builder.
        List urls = GsonUtils.isNull(urlsArray) ? null : GsonUtils.fromJson(urlsArray, List.class);

        Map<String, String> commonInfo = VesselEnvironment.getCommonAppInfo();
        // appId and updateVersionCode are stored as strings and parsed here; a missing or
        // non-numeric value throws NumberFormatException before the try block, so it reaches the
        // caller instead of producing the failure code.
        int appId = Integer.valueOf(commonInfo.get("appId"));
        int versionCode = Integer.valueOf(commonInfo.get("updateVersionCode"));
        String deviceId = commonInfo.get("deviceId");
        String installId = commonInfo.get("installId");
        String sessionKey = commonInfo.get("sessionKey");

        JsonObject extrasJsonObject = params.get("extras").getAsJsonObject();
        Map<String, String> extras = GsonUtils.isNull(extrasJsonObject) ? null : GsonUtils.fromJson(extrasJsonObject,
                Map.class);
        // An empty map is substituted when extras is null so the session key below can still be
        // attached.
        if (extras == null) {
            extras = new HashMap<>();
        }

        // The host session key is sent as the sid extra and replaces any sid the caller supplied.
        if (sessionKey != null) {
            extras.put("sid", sessionKey);
        }

        ChannelInfo.Builder builder = ChannelInfo.Builder.create(channelId)
                .setAid(appId)
                .setDeviceId(deviceId)
                .setInstallId(installId)
                .setAppVersion(versionCode)
                .setFPID(fPID)
                .setAppKey(appKey)
                .extras(extras)
                .urls(urls);

        try {
            // The id is recorded only after registerChannel returns, so a throwing registration
            // leaves nothing tracked and falls through to the failure code.
            WsChannelSdk.finishDelay();
            WsChannelSdk.registerChannel(builder.builder());
            mSocketIdList.add(channelId);
            return channelId;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // registration failed
        return -9999;
    }

    @Override
    public boolean isConnected(int socketId) {
        // Asks the SDK directly rather than mSocketIdList, so the answer also covers channels not
        // registered through connect.
        return WsChannelSdk.isWsConnected(socketId);
    }

    @Override
    public void disconnect(int socketId) {
        // Unregisters only while the SDK reports the channel connected; mSocketIdList is not
        // touched here, and the id leaves it only when a CONNECT_CLOSED or CONNECT_FAILED event
        // arrives.
        if (WsChannelSdk.isWsConnected(socketId)) {
            WsChannelSdk.unregisterChannel(socketId);
        }
    }

    @Override
    public boolean sendPayload(int socketId, JsonObject payload) {
        // Gson turns JSON numbers in a plain Map into Double, which is why service and method are
        // cast to Double and truncated, e.g. 5 arrives as 5.0 and becomes 5.
        Map<String, Object> payloadMap = GsonUtils.fromJson(payload, Map.class);
        if (WsChannelSdk.isWsConnected(socketId)) {
            int service = ((Double) payloadMap.get("service")).intValue();
            int method = ((Double) payloadMap.get("method")).intValue();
            byte[] bytes = ByteUtils.toArray(payloadMap.get("payload"));
            String payloadType = (String) payloadMap.get("payloadType");
            String payloadEncoding = (String) payloadMap.get("payloadEncoding");

            WsChannelMsg.Builder builder = WsChannelMsg.Builder.create(socketId)
                    .setService(service)
                    .setMethod(method)
                    .setPayload(bytes)
                    .setPayloadType(payloadType)
                    .setPayloadEncoding(payloadEncoding);

            // Each entry of the optional headers object becomes one message header.
            Map<String, String> headers = (Map<String, String>) payloadMap.get("headers");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addMsgHeader(entry.getKey(), entry.getValue());
                }
            }

            // sequenceId and logId are optional and read through Number, so missing keys leave the
            // builder's defaults in place.
            Object seqId = payloadMap.get("sequenceId");
            Object logId = payloadMap.get("logId");
            if (seqId != null) {
                builder.setSeqId(((Number) seqId).longValue());
            }
            if (logId != null) {
                builder.setLogId(((Number) logId).longValue());
            }

            // Returns true only when the channel is connected and the SDK accepts the message
            // without throwing; a disconnected socket or a send exception yields false.
            try {
                WsChannelSdk.sendPayload(builder.build());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Events for untracked channels are dropped. CONNECTED maps to onOpen, CONNECT_CLOSED to
     * onClose and CONNECT_FAILED to onError, and the last two also untrack the id so later events
     * are ignored until connect adds it again. Any other state is passed on under its enum name.
     */
    public void onReceiveConnectEvent(ConnectEvent event, JSONObject jsonObject) {
        int socketId = event.mChannelId;
        if (!mSocketIdList.contains(event.mChannelId)) {
            return;
        }

        Map<String, Object> context = new HashMap<>();
        context.put("socketId", event.mChannelId);

        if (event.connectionState == ConnectionState.CONNECTED) {
            context.put("eventName", "onOpen");
        } else if (event.connectionState == ConnectionState.CONNECT_CLOSED) {
            mSocketIdList.remove(socketId);
            context.put("eventName", "onClose");
        } else if (event.connectionState == ConnectionState.CONNECT_FAILED) {
            mSocketIdList.remove(socketId);
            context.put("eventName", "onError");
        } else {
            context.put("eventName", event.connectionState.toString());
        }

        // opt getters keep missing keys from throwing: absent state gives 0, absent url or error
        // give empty strings.
        int connectionStatus = jsonObject.optInt("state");
        String connectionUrl = jsonObject.optString("url");
        String connectionError = jsonObject.optString("error");

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("connectionStatus", connectionStatus);
        eventValue.put("connectionUrl", connectionUrl);
        eventValue.put("connectionError", connectionError);
        context.put("eventValue", eventValue);

        JsonElement jsonElement = GsonUtils.toJsonElement(context);
        // Sent as {socketId, eventName, eventValue} to the view that VLWebSocketBridge maps to
        // this socket id.
        VesselEventCenter.onWebSocketEventReceived(VLWebSocketBridge.getView(socketId), jsonElement);
    }

    /**
     * Forwards a message on a tracked channel as an onMessage event whose eventValue uses the same
     * keys that sendPayload reads, so both directions share one message shape.
     */
    public void onReceiveMsg(WsChannelMsg wsChannelMsg) {
        int chennalId = wsChannelMsg.getChannelId();
        if (!mSocketIdList.contains(chennalId)) {
            return;
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("sequenceId", wsChannelMsg.getSeqId());
        payload.put("logId", wsChannelMsg.getLogId());
        payload.put("service", wsChannelMsg.getService());
        payload.put("method", wsChannelMsg.getMethod());
        payload.put("payload", wsChannelMsg.getPayload());
        payload.put("payloadType", wsChannelMsg.getPayloadType());
        payload.put("payloadEncoding", wsChannelMsg.getPayloadEncoding());

        if (wsChannelMsg.getMsgHeaders() != null) {
            Map<String, String> headersEventValue = new HashMap<>();
            // Headers are flattened into a plain map; if a key repeats, the last value wins.
            for (WsChannelMsg.MsgHeader msgHeader : (List<WsChannelMsg.MsgHeader>) (List) wsChannelMsg.getMsgHeaders()) {
                headersEventValue.put(msgHeader.getKey(), msgHeader.getValue());
            }
            payload.put("headers", headersEventValue);
        }

        Map<String, Object> context = new HashMap<>();
        context.put("socketId", chennalId);
        context.put("eventName", "onMessage");
        context.put("eventValue", payload);

        VesselEventCenter.onWebSocketEventReceived(VLWebSocketBridge.getView(chennalId), GsonUtils.toJsonElement(context));
    }
}
