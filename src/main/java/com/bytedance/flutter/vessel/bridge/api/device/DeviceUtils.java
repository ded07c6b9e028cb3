/*
 * Static device and screen facts read from Build constants, display metrics, system resources and
 * the Wi-Fi service. The class keeps no state, so its calls can come in any order.
 */
package com.bytedance.flutter.vessel.bridge.api.device;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Device facts for VLDeviceBridge.getSystemInfo.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** Density-independent pixels to pixels on this screen. */
    public static float dp2px(float dp) {
        // Uses the system display metrics rather than a context's, so the result follows the
        // default display density; at density 3, 16dp gives 48px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the system resources, so the screen size methods work
        // before any context exists but then report the system figures.
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static boolean getWifiEnabled(Context context) {
        // Without a context, Wi-Fi is reported off instead of failing.
        if (context == null) {
            return false;
        }
        try {
            // Goes through the application context; any exception from the lookup or the query
            // also counts as Wi-Fi off.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSDKVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static int getSDKVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /** The system status bar height in pixels, or 0 when the system does not say. */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks the dimension up by name in the platform package; an id of 0 means not found,
        // which gives 0 instead of a resource exception.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
