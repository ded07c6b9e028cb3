/*
 * Mutable holder for one plugin entry of the server configuration. PluginDownloadInfoHelper fills
 * it, and ServerConfigManager reads it for filtering and downloading.
 */
package com.bytedance.flutter.dynamicart.http;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * 下载信息
 * @hide
 */
public class PluginDownloadBean {

    public String mPluginId;

    public String mPluginName;

    public int mVersionCode;

    public String mUrl;

    public String mMd5;

    public boolean isOffline;

    public boolean isRevert;

    public boolean isWifiOnly;

    public int mMinAppVersion;

    /**
     * Inclusive upper bound on the host version code. A missing or zero value becomes
     * Integer.MAX_VALUE.
     */
    public int mMaxAppVersion;

    public int priority;

    public String mExtra;

    @NonNull
    public List<String> mBackupUrlList;


    @Override
    public String toString() {
        // mPluginId is printed under the packageName label, and mPluginName is left out.
        // mBackupUrlList must be non-null here.
        return "packageName:" + mPluginId + ",versionCode:" + mVersionCode + ",url:" + mUrl +
                ",md5:" + mMd5 + ",isOffline:" + isOffline + ",isRevert:" + isRevert +
                ",isWifiOnly:" + isWifiOnly + ",clientVersionMin:" + mMinAppVersion +
                ",clientVersionMax:" + mMaxAppVersion + ",priority" + priority +
                ",backupUrlList:" + mBackupUrlList.toString() + ",extra:" + mExtra;
    }
}
