/* Stand-in for the analytics SDK's server addresses (defaults: the analytics collector stand-in). */
package com.bytedance.applog;

public class UriConfig {
    public static final String DEFAULT_HOST = "https://log.collector.example";

    private String mRegisterUri = DEFAULT_HOST + "/service/2/device_register/";
    private String mActiveUri = DEFAULT_HOST + "/service/2/app_alert_check/";
    private String[] mSendUris = {DEFAULT_HOST + "/service/2/app_log/"};
    private String mSettingUri = DEFAULT_HOST + "/service/2/log_settings/";
    private String[] mRealUris = {DEFAULT_HOST + "/service/2/app_log/"};
    private String mProfileUri = DEFAULT_HOST + "/service/2/profile/";

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public UriConfig setRegisterUri(String uri) { if (!empty(uri)) mRegisterUri = uri; return this; }
    public UriConfig setActiveUri(String uri) { if (!empty(uri)) mActiveUri = uri; return this; }
    public UriConfig setSendUris(String[] uris) { if (uris != null && uris.length > 0) mSendUris = uris; return this; }
    public UriConfig setSettingUri(String uri) { if (!empty(uri)) mSettingUri = uri; return this; }
    public UriConfig setRealUris(String[] uris) { if (uris != null && uris.length > 0) mRealUris = uris; return this; }
    public UriConfig setProfileUri(String uri) { if (!empty(uri)) mProfileUri = uri; return this; }

    public String getRegisterUri() { return mRegisterUri; }
    public String getActiveUri() { return mActiveUri; }
    public String[] getSendUris() { return mSendUris; }
    public String getSettingUri() { return mSettingUri; }
    public String[] getRealUris() { return mRealUris; }
    public String getProfileUri() { return mProfileUri; }
}
