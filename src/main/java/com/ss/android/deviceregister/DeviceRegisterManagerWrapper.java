/*
 * Static facade over the AppLog SDK. The plain getters return the SDK's live ids, while the
 * WithBackup getters fall back to the SDK's own preference file until the SDK has started. init
 * only supplies the context for that fallback. The remaining static fields hold settings that
 * callers set and read, and getRequestId makes one id lazily.
 */
package com.ss.android.deviceregister;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.manager.DeviceManager;

import java.util.UUID;

/**
 * The new-mode device registration: the ids come from the new analytics SDK (its register worker),
 * with the SDK's preferences as the fallback before it started.
 */
public class DeviceRegisterManagerWrapper {
    /**
     * Application context from init; null until init is called with a non-null context.
     */
    private static volatile Context sContext;
    private static volatile String sAppVersionMinor = "";
    private static volatile boolean sLocalTest;
    private static volatile String sRequestId;

    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static String stored(String key) {
        // Without init, the SDK's context is used; with neither context, the fallback reads
        // nothing and gives null.
        Context c = sContext != null ? sContext : AppLog.getContext();
        return c == null ? null : c.getSharedPreferences(DeviceManager.SP_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static String getDeviceId() { return AppLog.getDid(); }
    public static String getInstallId() { return AppLog.getIid(); }
    public static String getOpenUdId() { return AppLog.getOpenUdid(); }
    public static String getClientUDID() { return AppLog.getClientUdid(); }

    private static String withBackup(String live, String key) {
        // Once the SDK has started, its live value is returned even when empty. Before that, a
        // non-empty live value wins, else the stored one is used; for example, live "" before
        // start with stored "123" gives "123".
        return AppLog.hasStarted() || !TextUtils.isEmpty(live) ? live : stored(key);
    }

    public static String getDeviceIdWithBackup() { return withBackup(getDeviceId(), "device_id"); }
    public static String getInstallIdWithBackup() { return withBackup(getInstallId(), "install_id"); }
    public static String getOpenIdWithBackup() { return withBackup(getOpenUdId(), "openudid"); }
    public static String getClientUDIDWithBackup() { return withBackup(getClientUDID(), "clientudid"); }

    public static String getAppVersionMinor() { return sAppVersionMinor; }
    /**
     * Null is kept as "", so getAppVersionMinor never returns null.
     */
    public static void setAppVersionMinor(String v) { sAppVersionMinor = v == null ? "" : v; }
    public static boolean isLocalTest() { return sLocalTest; }
    public static void setLocalTest(boolean v) { sLocalTest = v; }

    public static void setNewUserMode(Context context, boolean on) { AppLog.setNewUserMode(context, on); }
    public static boolean isNewUserMode(Context context) { return AppLog.isNewUserMode(context); }

    /** Drops the stored server ids; the next start registers again. */
    public static void clearDidAndIid(Context context, String reason) {
        // Works on the SDK's preference file, also drops ssid, and stores the reason there.
        context.getSharedPreferences(DeviceManager.SP_NAME, Context.MODE_PRIVATE).edit()
                .remove("device_id").remove("install_id").remove("ssid").putString("clear_reason", reason).apply();
    }

    /** Asks the SDK to send its register request again. */
    public static void updateDeviceInfo() {
        // When there is no engine yet, nothing is sent.
        if (AppLog.getEngine() != null) {
            AppLog.getEngine().reRegister();
        }
    }

    public static String getRequestId() {
        // Double-checked on a volatile field: the first caller makes one random UUID, and every
        // later call returns it.
        if (TextUtils.isEmpty(sRequestId)) {
            synchronized (DeviceRegisterManagerWrapper.class) {
                if (TextUtils.isEmpty(sRequestId)) {
                    sRequestId = UUID.randomUUID().toString();
                }
            }
        }
        return sRequestId;
    }
}
