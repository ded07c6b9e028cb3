package com.bytedance.flutter.vessel.bridge.event;

import android.view.View;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Native events sent to the Dart side over the bridge channel.
 */
public final class VesselEventCenter {

    public static final String EVENT_SETTINGS_UPDATED = "Settings.onSettingsUpdated";
    public static final String EVENT_WEB_SOCKET = "WebSocket.onEventReceived";

    private VesselEventCenter() {
    }

    /** New server settings, to every bridge view. */
    public static void onSettingsUpdated(JsonObject settings) {
        VesselBridgeManager.postEventToFlutter(null, EVENT_SETTINGS_UPDATED, settings);
    }

    /** A socket event, to the view that opened the socket (every view when it is gone). */
    public static void onWebSocketEventReceived(View view, JsonElement event) {
        VesselBridgeManager.postEventToFlutter(view, EVENT_WEB_SOCKET, event);
    }
}
