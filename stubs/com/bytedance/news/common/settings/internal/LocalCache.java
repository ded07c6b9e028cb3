/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.news.common.settings.api.SettingsData;

import org.json.JSONException;
import org.json.JSONObject;

/** The last settings payload, kept in SharedPreferences "__local_settings_data.sp". */
public class LocalCache {
    private static final String SP_NAME = "__local_settings_data.sp";
    private static final String KEY_DATA = "key_local_app_settings_data";
    private static final String KEY_TOKEN = "key_local_app_settings_token";
    private static volatile LocalCache sInstance;
    private final SharedPreferences mSp;

    private LocalCache(Context context) {
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static LocalCache getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocalCache.class) {
                if (sInstance == null) {
                    sInstance = new LocalCache(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return sInstance;
    }

    /** The stored payload (settingsId selects the settings set; this app has the default one, ""), or null. */
    public SettingsData getLocalSettingsData(String settingsId) {
        String json = mSp.getString(KEY_DATA + suffix(settingsId), null);
        if (json == null) {
            return null;
        }
        try {
            return new SettingsData(new JSONObject(json), mSp.getString(KEY_TOKEN + suffix(settingsId), ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveLocalSettingsData(SettingsData data) {
        saveLocalSettingsData("", data);
    }

    public void saveLocalSettingsData(String settingsId, SettingsData data) {
        if (data == null || data.getAppSettings() == null) {
            return;
        }
        mSp.edit().putString(KEY_DATA + suffix(settingsId), data.getAppSettings().toString())
                .putString(KEY_TOKEN + suffix(settingsId), data.getToken() == null ? "" : data.getToken())
                .apply();
    }

    String getToken(String settingsId) {
        return mSp.getString(KEY_TOKEN + suffix(settingsId), null);
    }

    private static String suffix(String settingsId) {
        return settingsId == null || settingsId.isEmpty() ? "" : "_" + settingsId;
    }
}
