/* Stand-in for the legacy analytics server addresses; DEFAULT points at the analytics collector stand-in. */
package com.ss.android.common.applog;

public class UrlConfig {
    private static final String HOST = "https://log.collector.example";

    public static final UrlConfig DEFAULT = new UrlConfig(
            new String[]{HOST + "/service/2/device_register/"},
            HOST + "/service/2/app_alert_check/",
            new String[]{HOST + "/service/2/app_log/"},
            HOST + "/service/2/log_settings/",
            new String[]{HOST + "/service/2/app_log/"});

    public final String[] mDeviceRegisterUrl;
    public final String mAppActiveUrl;
    public final String[] mApplogURL;
    public final String mApplogSettingsUrl;
    public final String[] mApplogTimelyUrl;

    public UrlConfig(String[] deviceRegisterUrl, String appActiveUrl, String[] applogUrl,
                     String applogSettingsUrl, String[] applogTimelyUrl) {
        mDeviceRegisterUrl = deviceRegisterUrl;
        mAppActiveUrl = appActiveUrl;
        mApplogURL = applogUrl;
        mApplogSettingsUrl = applogSettingsUrl;
        mApplogTimelyUrl = applogTimelyUrl;
    }
}
