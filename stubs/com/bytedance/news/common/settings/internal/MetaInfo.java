/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Bookkeeping per storage key: the implementation version that last filled it and the token of the
 * payload it last took, kept in SharedPreferences "__settings_meta.sp".
 */
public class MetaInfo {
    private static volatile MetaInfo sInstance;
    private final Context mContext;
    private final SharedPreferences mSp;

    private MetaInfo(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences("__settings_meta.sp", Context.MODE_PRIVATE);
    }

    public static MetaInfo getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MetaInfo.class) {
                if (sInstance == null) {
                    sInstance = new MetaInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return sInstance;
    }

    public int getSettingsVersion(String key) {
        return mSp.getInt("version_" + key, 0);
    }

    public void setSettingsVersion(String key, int version) {
        mSp.edit().putInt("version_" + key, version).apply();
    }

    /** True when the locally cached payload carries a token this storage key has not taken yet. */
    public boolean needUpdate(String key, String settingsId) {
        String latest = LocalCache.getInstance(mContext).getToken(settingsId);
        if (latest == null) {
            return false;
        }
        return !latest.equals(mSp.getString("token_" + key, null));
    }

    public void setStorageKeyUpdateToken(String key, String token) {
        mSp.edit().putString("token_" + key, token == null ? "" : token).apply();
    }
}
