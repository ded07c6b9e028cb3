package com.bytedance.flutter.vessel;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the vessel SDK: holds the application context and puts the host's app info
 * (appId, appName, appVersion, channel, deviceId, updateVersionCode...) into VesselEnvironment,
 * where the bridges and monitors read it.
 */
public class VesselManager {

    private static final VesselManager INSTANCE = new VesselManager();

    private volatile Context mContext;

    private VesselManager() {
    }

    public static VesselManager getInstance() {
        return INSTANCE;
    }

    /** Null until init has run. */
    public Context getContext() {
        return mContext;
    }

    public void init(Application application, Map<String, String> configs) {
        mContext = application == null ? null : application.getApplicationContext();
        Map<String, String> info = new HashMap<>();
        info.put(VesselEnvironment.KEY_SDK_VERSION, VesselEnvironment.getSdkVersion());
        info.put(VesselEnvironment.KEY_FLUTTER_VERSION, VesselEnvironment.FLUTTER_VERSION);
        if (configs != null) {
            // A null value (a device id not known yet) is left out rather than stored.
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    info.put(entry.getKey(), entry.getValue());
                }
            }
        }
        VesselEnvironment.addCommonAppInfo(info);
        if (mContext != null) {
            // Debug mode (and vessel logging) follows the manifest's debuggable flag.
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            VesselEnvironment.setApkDebuggable(appInfo != null
                    && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }
}
