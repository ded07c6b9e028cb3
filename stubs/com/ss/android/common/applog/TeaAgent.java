/*
 * Stand-in for the legacy analytics entry (TeaAgent): starts the legacy facade AppLogWrapper with
 * the given app identity, encryption switches and server addresses.
 */
package com.ss.android.common.applog;

public class TeaAgent {
    private static volatile boolean sInited;

    public static synchronized void init(TeaConfig config) {
        if (sInited) {
            return;
        }
        sInited = true;
        if (config.getAppContext() != null) {
            AppLogWrapper.setAppContext(config.getAppContext());
        }
        AppLogWrapper.setLogEncryptConfig(config.getEncryptConfig());
        AppLogWrapper.init(config.getContext(), config.isAutoActive(), config.getUrlConfig());
    }

    public static String getServerDeviceId() {
        return AppLogWrapper.getServerDeviceId();
    }
}
