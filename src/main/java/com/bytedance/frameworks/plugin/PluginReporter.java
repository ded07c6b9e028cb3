package com.bytedance.frameworks.plugin;

import com.bytedance.frameworks.plugin.util.Logger;

/**
 * Reports the steps of plugin installs, resolves and deletes: status 1 = started, 2 = succeeded,
 * -1 = failed (with the reason). Each report is logged and handed to the listener the host set.
 */
public final class PluginReporter {

    /** Receives every report; set by the host (for example to feed its monitoring). */
    public interface Listener {
        void onReport(String event, String target, int status, String msg);
    }

    private static volatile Listener sListener;

    private PluginReporter() {
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static void reportInstall(String path, int status, String msg) {
        report("install", path, status, msg);
    }

    public static void reportResolve(String path, int status, String msg) {
        report("resolve", path, status, msg);
    }

    public static void reportDeleteOK(String packageName, int versionCode) {
        report("delete", packageName + ":" + versionCode, 2, "ok");
    }

    private static void report(String event, String target, int status, String msg) {
        Logger.d(event + " " + target + " status=" + status + " " + msg);
        Listener listener = sListener;
        if (listener != null) {
            listener.onReport(event, target, status, msg);
        }
    }
}
