/*
 * Converts one JSON entry of the server's plugin list into a PluginDownloadBean. It uses optional
 * lookups, so an absent key falls back to a default instead of throwing.
 */
package com.bytedance.flutter.dynamicart.http;

import android.support.annotation.NonNull;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
class PluginDownloadInfoHelper {

    static PluginDownloadBean pluginDownloadJson2Bean(@NonNull JSONObject jsonObject) throws JSONException {
        PluginDownloadBean pluginBeanInfo = new PluginDownloadBean();
        pluginBeanInfo.mPluginId = jsonObject.optString("id");
        pluginBeanInfo.mPluginName = jsonObject.optString("name");
        pluginBeanInfo.mVersionCode = jsonObject.optInt("version");
        pluginBeanInfo.mUrl = jsonObject.optString("url");
        pluginBeanInfo.mMd5 = jsonObject.optString("md5");
        pluginBeanInfo.isOffline = jsonObject.optBoolean("offline");
        pluginBeanInfo.isRevert = jsonObject.optBoolean("revert");
        // A missing wifionly key yields true, while the other missing flags yield false.
        pluginBeanInfo.isWifiOnly = jsonObject.optBoolean("wifionly", true);
        pluginBeanInfo.mMinAppVersion = jsonObject.optInt("min_app_version", 0);
        pluginBeanInfo.mMaxAppVersion = jsonObject.optInt("max_app_version", Integer.MAX_VALUE);
        pluginBeanInfo.priority = jsonObject.optInt("priority");
        pluginBeanInfo.mExtra = jsonObject.optString("extra");
        // An explicit 0 is treated like an absent key, so max_app_version 0 becomes
        // Integer.MAX_VALUE. A host at any version code at or above min_app_version then passes
        // the range check.
        if (pluginBeanInfo.mMaxAppVersion == 0) {
            pluginBeanInfo.mMaxAppVersion = Integer.MAX_VALUE;
        }
        // The list is always created, so it is empty rather than null when backup_urls is absent.
        // A JSONException from getString propagates, and the caller then skips this whole entry.
        pluginBeanInfo.mBackupUrlList = new LinkedList<>();
        JSONArray backupArray = jsonObject.optJSONArray("backup_urls");
        if (null != backupArray && backupArray.length() > 0) {
            for (int i = 0; i < backupArray.length(); i++) {
                pluginBeanInfo.mBackupUrlList.add(backupArray.getString(i));
            }
        }
        return  pluginBeanInfo;
    }
}
