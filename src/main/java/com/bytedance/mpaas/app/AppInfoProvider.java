/*
 * Contract for app identity and build values registered with the service manager. Numeric values
 * such as the version code come back as strings, and the map and list getters may return null.
 */
package com.bytedance.mpaas.app;

import com.bytedance.news.common.service.manager.IService;

import java.util.List;
import java.util.Map;

public interface AppInfoProvider extends IService {
    Map<String, Object> getNpthCommonParam();

    String getAid();

    String getChannel();

    String getBuildVersion();

    String getUpdateVersionCode();

    String getVersionCode();

    String getVersionName();

    boolean isApkDebuggable();

    String getAppName();

    Map<String, Integer> getPluginInfo();

    List<String> getPatchInfo();

    String getCommitId();

}
