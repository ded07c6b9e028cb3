package com.ss.android.deviceregister.base;

/**
 * Names of the device-register storage; anonymous mode keeps its ids apart from the normal ones.
 */
public class AppLogConstants {
    private static volatile boolean sAnonymous;

    public static boolean isAnonymous() {
        return sAnonymous;
    }

    public static void setAnonymous(boolean anonymous) {
        sAnonymous = anonymous;
    }

    /** Ids answered by the register server (device_id, install_id...). */
    public static String getSPName() {
        return sAnonymous ? "device_register_stats_anonymous" : "device_register_stats";
    }

    /** Ids made on the device (openudid, clientudid...). */
    public static String getDeviceParamsSpName() {
        return sAnonymous ? "device_register_params_anonymous" : "device_register_params";
    }
}
