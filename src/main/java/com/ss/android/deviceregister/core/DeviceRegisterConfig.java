/*
 * Static switches and the register URL list for the legacy path. The list starts as DEFAULT_URL
 * and is replaced whole by setDeviceRegisterURL.
 */
package com.ss.android.deviceregister.core;

/** Settings of the legacy register path. */
public class DeviceRegisterConfig {
    public static final String DEFAULT_URL = "https://log.collector.example/service/2/device_register/";
    private static volatile boolean sAntiCheating;
    private static volatile String[] sUrls = {DEFAULT_URL};
    private static volatile boolean sInitWithActivity;

    public static void setAntiCheatingSwitch(boolean open) { sAntiCheating = open; }
    public static boolean isAntiCheating() { return sAntiCheating; }

    /** Empty entries are dropped; an empty list keeps the current URLs. */
    public static void setDeviceRegisterURL(String[] urls) {
        // Null input keeps the current list.
        if (urls == null) {
            return;
        }
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (String u : urls) {
            if (u != null && !u.isEmpty()) {
                kept.add(u);
            }
        }
        if (!kept.isEmpty()) {
            sUrls = kept.toArray(new String[0]);
        }
    }

    /**
     * Returns the stored array itself, not a copy, so a change made through it is seen by every
     * later reader.
     */
    public static String[] getDeviceRegisterURL() { return sUrls; }
    public static void setInitWithActivity(boolean v) { sInitWithActivity = v; }
    public static boolean isInitWithActivity() { return sInitWithActivity; }
}
