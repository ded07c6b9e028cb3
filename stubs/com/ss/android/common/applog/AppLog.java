/*
 * Stand-in for the legacy analytics facade: its callback types and mode fields; the calls the
 * app makes go to the new SDK (image samples as "image" misc logs).
 */
package com.ss.android.common.applog;

import org.json.JSONObject;

public class AppLog {
    /** 0: old vids only, 1: AB test of the new SDK, 2: both. */
    public static volatile int sMode;
    public static volatile String sNewVid;
    public static volatile String sOldVid;

    public interface LogRequestTraceCallback {
        void onLogRequestTrace(String url, int status, long durationMs);
    }

    public interface FreeSpaceCollector {
        void onFreeSpace(long bytes);
    }

    public interface ICustomInfo {
        String getCustomInfo();
    }

    public interface ILogSessionHook {
        void onLogSessionStart(long sessionId);

        void onLogSessionTerminate(long sessionId, String session, JSONObject info);

        void onLogSessionBatchEvent(long sessionId, String session, JSONObject batch);
    }

    public interface ILogEncryptConfig {
        boolean getEncryptSwitch();

        boolean getEventV3Switch();

        boolean getRecoverySwitch();
    }

    public interface ConfigUpdateListener {
        void onConfigUpdate();

        void onRemoteConfigUpdate(boolean changed);
    }

    public interface ConfigUpdateListenerEnhanced extends ConfigUpdateListener {
    }

    public static String getServerDeviceId() {
        return com.bytedance.applog.AppLog.getDid();
    }

    private static void image(String kind, Object... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("kind", kind);
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
        } catch (Exception ignored) {
        }
        com.bytedance.applog.AppLog.onMiscEvent("image", o);
    }

    public static void onImageSample(String url, long duration, long size, int status, String message, Throwable t) {
        image("sample", "url", url, "duration", duration, "size", size, "status", status, "message", message,
                "exception", t != null ? t.getClass().getName() : null);
    }

    public static void onImageSample(String url, int networkType, long duration) {
        image("sample", "url", url, "net_type", networkType, "duration", duration);
    }

    public static void onImageSuccess() {
        image("success");
    }

    public static void onImageFailure() {
        image("failure");
    }

    public static void onImageFailure(String url, int networkType, int status) {
        image("failure", "url", url, "net_type", networkType, "status", status);
    }
}
