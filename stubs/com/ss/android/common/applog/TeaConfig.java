/* Stand-in for the legacy analytics start settings (made by TeaConfigBuilder). */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.AppContext;

public class TeaConfig {
    final Context mContext;
    final boolean mAutoActive;
    final UrlConfig mUrlConfig;
    final AppContext mAppContext;
    final AppLog.ILogEncryptConfig mEncryptConfig;

    TeaConfig(Context context, boolean autoActive, UrlConfig urlConfig, AppContext appContext,
              AppLog.ILogEncryptConfig encryptConfig) {
        mContext = context;
        mAutoActive = autoActive;
        mUrlConfig = urlConfig;
        mAppContext = appContext;
        mEncryptConfig = encryptConfig;
    }

    public Context getContext() { return mContext; }
    public boolean isAutoActive() { return mAutoActive; }
    public UrlConfig getUrlConfig() { return mUrlConfig; }
    public AppContext getAppContext() { return mAppContext; }
    public AppLog.ILogEncryptConfig getEncryptConfig() { return mEncryptConfig; }
}
