/*
 * Supplies app identity values to the service manager as a lazily created singleton. Most getters
 * read manifest meta-data through readApplicationStringMeta with a per-key default. Version code,
 * version name and label come from PackageManager instead. Crash common params, plugin info and
 * patch info are always null.
 */
package com.bytedance.mpaas.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.bytedance.news.common.service.manager.annotation.ServiceImplFactory;

import java.util.List;
import java.util.Map;

public class AppInfo implements AppInfoProvider {

    static class Holder {
        static AppInfo sAppInfo = new AppInfo();
    }

    private AppInfo() {
    }

    @ServiceImplFactory
    public static AppInfo getInstatnce() {
        return Holder.sAppInfo;
    }

    @Override
    public Map<String, Object> getNpthCommonParam() {

        return null;
    }


    @Override
    public String getAid() {
        return readApplicationStringMeta("APP_ID", "0");
    }

    @Override
    public String getChannel() {
        return readApplicationStringMeta("CHANNEL", "unknown");
    }

    /**
     * Reads the same LAST_COMMIT_ID key as getCommitId, so both always return the same value.
     */
    @Override
    public String getBuildVersion() {
        return readApplicationStringMeta("LAST_COMMIT_ID", "0");
    }

    @Override
    public String getUpdateVersionCode() {
        return readApplicationStringMeta("UPDATE_VERSION_CODE", "unknown");
    }

    @Override
    public String getVersionCode() {
        return getVersionCode(LaunchApplication.getApplication());
    }

    @Override
    public String getVersionName() {
        return getVersionName(LaunchApplication.getApplication());
    }

    @Override
    public boolean isApkDebuggable() {
        return (LaunchApplication.sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public String getAppName() {
        // Returns an empty string rather than null when the package lookup fails or yields no
        // label.
        Context context = LaunchApplication.getApplication();
        CharSequence appName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = applicationInfo.loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appName == null) {
            return "";
        }

        return String.valueOf(appName);
    }

    @Override
    public Map<String, Integer> getPluginInfo() {
        return null;
    }

    @Override
    public List<String> getPatchInfo() {
        return null;
    }

    @Override
    public String getCommitId() {
        return readApplicationStringMeta("LAST_COMMIT_ID", "0");
    }

    public String getVersionCode(Context ctx) {
        String versioncode = "";
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // The int versionCode is joined with "" to form text, e.g. 133 becomes "133"; a failed
            // lookup leaves the result empty.
            versioncode = pi.versionCode + "";
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versioncode;
    }

    public String getVersionName(Context ctx) {
        String versionname = "";
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // versionName can itself be null, and on lookup failure the result stays empty.
            versionname = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionname;
    }

    /**
     * Returns defValue when the package lookup fails, the app has no meta-data bundle, or the key
     * is absent. Any present value goes through String.valueOf, so an integer entry such as 5
     * yields "5" rather than the default.
     */
    public String readApplicationStringMeta(String key, String defValue) {
        Context context = LaunchApplication.getApplication();
        Object metaDataValue = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                metaDataValue = appInfo.metaData.get(key);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaDataValue == null ? defValue : String.valueOf(metaDataValue);
    }
}
