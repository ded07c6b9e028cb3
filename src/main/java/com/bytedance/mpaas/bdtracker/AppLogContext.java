/*
 * Answers the AppContext queries with values from the AppInfoProvider service, and takes the
 * context and device id from AppLog. Numeric fields are parsed from the provider's strings and
 * fall back to 0. The feedback key and every A/B field are fixed at null or 0.
 */
package com.bytedance.mpaas.bdtracker;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.mpaas.app.AppInfoProvider;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.ss.android.common.AppContext;

/**
 * The app identity for the legacy analytics path (TeaAgent), read from AppInfoProvider, i.e. the
 * manifest meta-data and the package.
 */
public class AppLogContext implements AppContext {

    /**
     * Fetched on each call; ServiceManager caches the first non-null instance, so repeat calls are
     * only a map lookup.
     */
    private static AppInfoProvider info() {
        return ServiceManager.getService(AppInfoProvider.class);
    }

    /**
     * Returns 0 for null, empty or non-numeric text and for values outside int range. Surrounding
     * spaces are trimmed, so " 42 " gives 42 and "4.2" gives 0.
     */
    private static int toInt(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override public Context getContext() { return AppLog.getContext(); }
    @Override public String getStringAppName() { return info().getAppName(); }
    @Override public String getAppName() { return info().getAppName(); }
    @Override public String getVersion() { return info().getVersionName(); }
    @Override public String getFeedbackAppKey() { return null; }
    @Override public String getChannel() { return info().getChannel(); }
    @Override public String getTweakedChannel() { return info().getChannel(); }
    @Override public String getAbClient() { return null; }
    @Override public long getAbFlag() { return 0; }
    @Override public String getAbVersion() { return null; }
    @Override public String getAbGroup() { return null; }
    @Override public String getAbFeature() { return null; }
    @Override public String getDeviceId() { return AppLog.getDid(); }
    /**
     * This and getManifestVersionCode both read the same provider value.
     */
    @Override public int getVersionCode() { return toInt(info().getVersionCode()); }
    @Override public int getUpdateVersionCode() { return toInt(info().getUpdateVersionCode()); }
    @Override public int getManifestVersionCode() { return toInt(info().getVersionCode()); }
    @Override public String getManifestVersion() { return info().getVersionName(); }
    @Override public int getAid() { return toInt(info().getAid()); }
}
