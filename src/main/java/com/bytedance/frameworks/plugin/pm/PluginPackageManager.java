/*
 * Gives static access to the plugin package manager. Each method fetches the implementation with
 * PluginPackageManagerNative.getDefault() on every call, passes its arguments on unchanged and
 * returns the answer as it comes. An Exception from either the lookup or the call itself is caught
 * inside that method, so callers never see one; Errors still propagate. The list fallbacks are
 * Collections.emptyList(), which cannot be added to.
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

import com.bytedance.frameworks.plugin.util.Logger;
import com.bytedance.frameworks.plugin.dependency.BaseAttribute;

import java.util.Collections;
import java.util.List;

/**
 * Static client of the plugin package manager (the PluginPackageManagerProvider of the host). A call
 * that cannot reach the manager is logged and answers false, 0, null or an empty list;
 * installPackage answers -1 then.
 */
public final class PluginPackageManager {
    private PluginPackageManager() {
    }

    /**
     * A failed load request is only logged; the caller gets no sign that the plugin was not
     * loaded.
     */
    public static void tryLoad(String pluginPkgName) {
        try {
            PluginPackageManagerNative.getDefault().tryLoad(pluginPkgName);
        } catch (Exception e) {
            Logger.e("tryLoad failed", e);
        }
    }

    /**
     * False here covers two cases: a manager that is not ready, and one that could not be reached.
     */
    public static boolean isReady() {
        try {
            return PluginPackageManagerNative.getDefault().isReady();
        } catch (Exception e) {
            Logger.e("isReady failed", e);
        }
        return false;
    }

    /**
     * After a failure this returns at once, so code that follows cannot count on the manager being
     * ready.
     */
    public static void waitForReady() {
        try {
            PluginPackageManagerNative.getDefault().waitForReady();
        } catch (Exception e) {
            Logger.e("waitForReady failed", e);
        }
    }

    /**
     * A failure answers false, so an unreachable manager makes every package look like a
     * non-plugin package.
     */
    public static boolean isPluginPackage(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().isPluginPackage(packageName);
        } catch (Exception e) {
            Logger.e("isPluginPackage failed", e);
        }
        return false;
    }

    /**
     * On failure the list is immutable; copy it before adding to it.
     */
    public static List<String> getExistedPluginPackageNames() {
        try {
            return PluginPackageManagerNative.getDefault().getExistedPluginPackageNames();
        } catch (Exception e) {
            Logger.e("getExistedPluginPackageNames failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * As with tryLoad, a failure here is swallowed after logging, and the caller continues as if
     * the call had been made.
     */
    public static void activate(String pluginPkgName) {
        try {
            PluginPackageManagerNative.getDefault().activate(pluginPkgName);
        } catch (Exception e) {
            Logger.e("activate failed", e);
        }
    }

    /**
     * Null means either that no king plugin was reported or that the call failed.
     */
    public static String getKingPluginPackageName() {
        try {
            return PluginPackageManagerNative.getDefault().getKingPluginPackageName();
        } catch (Exception e) {
            Logger.e("getKingPluginPackageName failed", e);
        }
        return null;
    }

    /**
     * Callers get null on failure and need to check for it before building on the name.
     */
    public static String generateContextPackageName(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().generateContextPackageName(packageName);
        } catch (Exception e) {
            Logger.e("generateContextPackageName failed", e);
        }
        return null;
    }

    /**
     * A failed call reads as "not standalone".
     */
    public static boolean isStandalone(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().isStandalone(packageName);
        } catch (Exception e) {
            Logger.e("isStandalone failed", e);
        }
        return false;
    }

    /**
     * Null covers both an unknown package and a failed call.
     */
    public static BaseAttribute getPluginBaseAttribute(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().getPluginBaseAttribute(packageName);
        } catch (Exception e) {
            Logger.e("getPluginBaseAttribute failed", e);
        }
        return null;
    }

    /**
     * On failure the list is immutable and empty, the same as having no plugins.
     */
    public static List<BaseAttribute> getAllPluginBaseAttribute() {
        try {
            return PluginPackageManagerNative.getDefault().getAllPluginBaseAttribute();
        } catch (Exception e) {
            Logger.e("getAllPluginBaseAttribute failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * Failure answers false, the same answer as a plugin that is not installed.
     */
    public static boolean checkPluginInstalled(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().checkPluginInstalled(packageName);
        } catch (Exception e) {
            Logger.e("checkPluginInstalled failed", e);
        }
        return false;
    }

    /**
     * Null covers both a package the manager does not know and a failed call.
     */
    public static PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            Logger.e("getPackageInfo failed", e);
        }
        return null;
    }

    /**
     * 0 also comes back when the call fails, so a 0 alone does not show that the manager was
     * asked.
     */
    public static int getInstalledPluginVersion(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().getInstalledPluginVersion(packageName);
        } catch (Exception e) {
            Logger.e("getInstalledPluginVersion failed", e);
        }
        return 0;
    }

    /**
     * On failure this returns an immutable empty list.
     */
    public static List<String> getInstalledPackageNames() {
        try {
            return PluginPackageManagerNative.getDefault().getInstalledPackageNames();
        } catch (Exception e) {
            Logger.e("getInstalledPackageNames failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * A failed call reads as "do not share resources".
     */
    public static boolean shareResources(String packageName) {
        try {
            return PluginPackageManagerNative.getDefault().shareResources(packageName);
        } catch (Exception e) {
            Logger.e("shareResources failed", e);
        }
        return false;
    }

    /**
     * packageName, processName and flags go through untouched. A failure gives an immutable empty
     * list.
     */
    public static List<ProviderInfo> getProviders(String packageName, String processName, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getProviders(packageName, processName, flags);
        } catch (Exception e) {
            Logger.e("getProviders failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * For this and the three other component lookups below, null means either that no such plugin
     * component exists or that the call failed.
     */
    public static ActivityInfo getActivityInfo(ComponentName component, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getActivityInfo(component, flags);
        } catch (Exception e) {
            Logger.e("getActivityInfo failed", e);
        }
        return null;
    }

    /**
     * Null on failure, the same answer as no such receiver.
     */
    public static ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getReceiverInfo(component, flags);
        } catch (Exception e) {
            Logger.e("getReceiverInfo failed", e);
        }
        return null;
    }

    /**
     * Null on failure, the same answer as no such service.
     */
    public static ServiceInfo getServiceInfo(ComponentName component, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getServiceInfo(component, flags);
        } catch (Exception e) {
            Logger.e("getServiceInfo failed", e);
        }
        return null;
    }

    /**
     * Null on failure, the same answer as no such provider.
     */
    public static ProviderInfo getProviderInfo(ComponentName component, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getProviderInfo(component, flags);
        } catch (Exception e) {
            Logger.e("getProviderInfo failed", e);
        }
        return null;
    }

    /**
     * A null result means either that no plugin component matched or that the call failed.
     */
    public static ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().resolveIntent(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("resolveIntent failed", e);
        }
        return null;
    }

    /**
     * On failure this returns an immutable empty list, the same answer as no matching activity.
     */
    public static List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().queryIntentActivities(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("queryIntentActivities failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * On failure this returns an immutable empty list, the same answer as no matching receiver.
     */
    public static List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().queryIntentReceivers(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("queryIntentReceivers failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * Null covers both no matching service and a failed call.
     */
    public static ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().resolveService(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("resolveService failed", e);
        }
        return null;
    }

    /**
     * On failure this returns an immutable empty list, the same answer as no matching service.
     */
    public static List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().queryIntentServices(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("queryIntentServices failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * On failure this returns an immutable empty list, the same answer as no matching provider.
     */
    public static List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().queryIntentProviders(intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.e("queryIntentProviders failed", e);
        }
        return Collections.emptyList();
    }

    /**
     * The authority is passed on as given. Null means either that no plugin provider was found for
     * it or that the call failed.
     */
    public static ProviderInfo resolveContentProvider(String authority, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().resolveContentProvider(authority, flags);
        } catch (Exception e) {
            Logger.e("resolveContentProvider failed", e);
        }
        return null;
    }

    /**
     * Null covers both an unknown package and a failed call.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().getApplicationInfo(packageName, flags);
        } catch (Exception e) {
            Logger.e("getApplicationInfo failed", e);
        }
        return null;
    }

    /**
     * Any exception in reaching the manager or thrown by the install itself ends here as the
     * failure value, so the cause survives only in the log.
     */
    public static int installPackage(String filePath, boolean forceInstall, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().installPackage(filePath, forceInstall, flags);
        } catch (Exception e) {
            Logger.e("installPackage failed", e);
        }
        return -1;
    }

    /**
     * 0 is also the failure value here, so a 0 result does not by itself show that the package was
     * removed.
     */
    public static int deletePackage(String packageName, int flags) {
        try {
            return PluginPackageManagerNative.getDefault().deletePackage(packageName, flags);
        } catch (Exception e) {
            Logger.e("deletePackage failed", e);
        }
        return 0;
    }
}
