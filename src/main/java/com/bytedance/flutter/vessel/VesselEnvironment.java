/*
 * Holds process-wide settings: a debug switch that also toggles logging, a map of shared app
 * information, the key names for that map, and version strings. The debug answer requires both the
 * switch and the app's FLAG_DEBUGGABLE flag.
 */
package com.bytedance.flutter.vessel;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bytedance.flutter.vessel.utils.log.VesselLog;

import java.util.HashMap;
import java.util.Map;

public class VesselEnvironment {
    /**
     * Static initializers run in textual order, so the static block below replaces this true with
     * false; debug stays off until setApkDebuggable(true) is called.
     */
    private static boolean isApkDebug = true;
    public static boolean IS_OVERSEA = false;

    static {
        setApkDebuggable(false);
    }

    public static void openLog(boolean open) {
        VesselLog.openLog(open);
    }

    public static void setApkDebuggable(boolean debuggable) {
        isApkDebug = debuggable;
        openLog(debuggable);
    }

    /**
     * Returns false without a context or with the switch off. Otherwise the switch is overwritten
     * with the FLAG_DEBUGGABLE result, so a non-debuggable app turns it off for later calls, while
     * a failure reading the flags answers true.
     */
    public static boolean isApkDebuggable() {
        Context context = VesselManager.getInstance().getContext();
        if (context == null) {
            return false;
        }

        if (!isApkDebug) {
            return false;
        }

        try {
            ApplicationInfo info = context.getApplicationInfo();
            return isApkDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }


    private static Map<String, String> appInfo = new HashMap<>();

    public static Map<String, String> getCommonAppInfo() {
        return appInfo;
    }

    public static String getCommonAppValue(String key) {
        return appInfo.get(key);
    }

    /**
     * Merges into the shared map, replacing the values of keys already present; a null map is
     * ignored.
     */
    public static void addCommonAppInfo(Map<String, String> info) {
        if (info == null) {
            return;
        }
        appInfo.putAll(info);
    }

    public final static String KEY_APP_ID = "appId";
    public final static String KEY_APP_NAME = "appName";
    public final static String KEY_APP_VERSION = "appVersion";
    public final static String KEY_SDK_VERSION = "sdkVersion";
    public static final String KEY_FLUTTER_VERSION = "flutterVersion";
    public final static String KEY_DEVICE_ID = "deviceId";
    public final static String KEY_INSTALL_ID = "installId";

    public final static String KEY_SESSION_KEY = "sessionKey";
    public final static String KEY_CHANNEL = "channel";
    public final static String KEY_DEBUG_MODE = "debugMode";

    public final static String KEY_IS_BOE = "isBoe";
    public final static String KEY_UPDATE_VERSION_CODE = "updateVersionCode";


    public static final String VESSEL_VERSION = "1.0.0";
    public static final String FLUTTER_VERSION = "1.12.13";

    public static String getSdkVersion() {
        return "1.0.4.3";
    }

}
