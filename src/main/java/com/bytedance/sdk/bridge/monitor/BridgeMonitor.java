package com.bytedance.sdk.bridge.monitor;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bridge failures (5 not found, 6 missing params, 3 no privilege, 4 null result) for whoever
 * listens; each event is also logged.
 */
public final class BridgeMonitor {

    /** Receives bridge monitor events. */
    public interface Listener {
        void onEvent(int status, String type, JSONObject category, JSONObject extra);
    }

    private static final List<Listener> sListeners = new CopyOnWriteArrayList<>();

    private BridgeMonitor() {
    }

    public static void addListener(Listener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        sListeners.remove(listener);
    }

    public static void monitorEvent(int status, String type, JSONObject category, JSONObject extra) {
        android.util.Log.w("BridgeMonitor", type + " status=" + status + " " + extra);
        for (Listener listener : sListeners) {
            listener.onEvent(status, type, category, extra);
        }
    }
}
