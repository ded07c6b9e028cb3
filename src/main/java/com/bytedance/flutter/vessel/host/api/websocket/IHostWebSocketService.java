package com.bytedance.flutter.vessel.host.api.websocket;

import com.google.gson.JsonObject;

/**
 * Long-lived socket channels for the Dart side, by socket id.
 */
public interface IHostWebSocketService {
    int connect(JsonObject config);

    void disconnect(int socketId);

    boolean isConnected(int socketId);

    boolean sendPayload(int socketId, JsonObject payload);
}
