/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api;

import org.json.JSONObject;

/** One settings payload: the app settings object and the token (version) it came with. */
public class SettingsData {
    private final JSONObject mAppSettings;
    private final String mToken;

    public SettingsData(JSONObject appSettings, String token) {
        mAppSettings = appSettings;
        mToken = token;
    }

    public JSONObject getAppSettings() {
        return mAppSettings;
    }

    public String getToken() {
        return mToken;
    }
}
