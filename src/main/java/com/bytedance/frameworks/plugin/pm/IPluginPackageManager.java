/*
 * Declares the operations of the plugin package manager. PluginPackageManager mirrors each one as
 * a static method that fetches an implementation through PluginPackageManagerNative.getDefault()
 * and substitutes a fallback value when the call fails. The component queries take the platform's
 * ComponentName, Intent and flag arguments and answer with the platform's PackageManager info
 * types.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.bytedance.frameworks.plugin.dependency.BaseAttribute;

import java.util.List;

/** The plugin package manager: install state of plugins and PackageManager queries for their components. */
public interface IPluginPackageManager {
    /**
     * Pairs with LoadSign.ONDEMAND: PluginAttribute records that an on-demand plugin's components
     * are resolved when first asked for through this call, and it keeps mLoadTrigger set while
     * such a load is asked for.
     */
    void tryLoad(String pluginPkgName);

    boolean isReady();

    void waitForReady();

    boolean isPluginPackage(String packageName);

    List<String> getExistedPluginPackageNames();

    void activate(String pluginPkgName);

    String getKingPluginPackageName();

    String generateContextPackageName(String packageName);

    boolean isStandalone(String packageName);

    BaseAttribute getPluginBaseAttribute(String packageName);

    List<BaseAttribute> getAllPluginBaseAttribute();

    boolean checkPluginInstalled(String packageName);

    PackageInfo getPackageInfo(String packageName, int flags);

    int getInstalledPluginVersion(String packageName);

    List<String> getInstalledPackageNames();

    boolean shareResources(String packageName);

    List<ProviderInfo> getProviders(String packageName, String processName, int flags);

    ActivityInfo getActivityInfo(ComponentName component, int flags);

    ActivityInfo getReceiverInfo(ComponentName component, int flags);

    ServiceInfo getServiceInfo(ComponentName component, int flags);

    ProviderInfo getProviderInfo(ComponentName component, int flags);

    ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags);

    ResolveInfo resolveService(Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags);

    List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags);

    ProviderInfo resolveContentProvider(String authority, int flags);

    ApplicationInfo getApplicationInfo(String packageName, int flags);

    /**
     * The static wrapper turns a failed call into -1. For deletePackage the failure value is 0
     * instead, so the two operations do not share a failure code.
     */
    int installPackage(String filePath, boolean forceInstall, int flags);

    int deletePackage(String packageName, int flags);
}
