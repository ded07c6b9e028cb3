/* Stand-in for the legacy analytics settings builder. */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.AppContext;

public class TeaConfigBuilder {
    private final Context mContext;
    private final boolean mAutoActive;
    private final UrlConfig mUrlConfig;
    private final AppContext mAppContext;
    private AppLog.ILogEncryptConfig mEncryptConfig;

    private TeaConfigBuilder(Context context, boolean autoActive, UrlConfig urlConfig, AppContext appContext) {
        mContext = context;
        mAutoActive = autoActive;
        mUrlConfig = urlConfig;
        mAppContext = appContext;
    }

    public static TeaConfigBuilder create(Context context, boolean autoActive, UrlConfig urlConfig, AppContext appContext) {
        return new TeaConfigBuilder(context, autoActive, urlConfig, appContext);
    }

    public TeaConfigBuilder setEncryptConfig(AppLog.ILogEncryptConfig config) {
        mEncryptConfig = config;
        return this;
    }

    public TeaConfig build() {
        return new TeaConfig(mContext, mAutoActive, mUrlConfig != null ? mUrlConfig : UrlConfig.DEFAULT,
                mAppContext, mEncryptConfig);
    }
}
