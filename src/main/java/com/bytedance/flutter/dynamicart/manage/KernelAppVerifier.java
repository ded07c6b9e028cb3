package com.bytedance.flutter.dynamicart.manage;

import android.text.TextUtils;

import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;

/**
 * The three checks a kernel app must pass before it is installed, and again at every start for
 * the installed ones:
 * <ul>
 * <li>client version: the host's update version code lies in the app's inclusive
 * [minAppVersion, maxAppVersion] (a max of 0 or less is open);</li>
 * <li>kernel-app version: the manifest names its Dart package and carries a valid
 * major.minor.patch version;</li>
 * <li>dependencies: every Dart package the app depends on is provided by another installed kernel
 * app whose version lies in the required range.</li>
 * </ul>
 */
public class KernelAppVerifier {

    private static final String TAG = "dynamicart-verifier";

    public boolean isClientVersionValid(KernelApp app) {
        if (app == null) {
            return false;
        }
        int host = Dynamicart.getAdapter().getUpdateVersionCode();
        int max = app.maxAppVersion <= 0 ? Integer.MAX_VALUE : app.maxAppVersion;
        boolean valid = host >= app.minAppVersion && host <= max;
        if (!valid) {
            DynamicartLogger.d(TAG, "host " + host + " outside [" + app.minAppVersion + "," + max + "] of " + app.pluginName);
        }
        return valid;
    }

    public boolean isKernelAppVersionValid(KernelApp app) {
        return app != null && !TextUtils.isEmpty(app.packageName) && app.versionCode != null;
    }

    public boolean isKernelAppDependenciesValid(KernelApp app) {
        if (app == null) {
            return false;
        }
        for (DartDependency dependency : app.dependencies) {
            if (TextUtils.isEmpty(dependency.packageName)) {
                return false;
            }
            KernelApp provider = null;
            for (KernelApp installed : KernelAppManager.getInstance().getInstalledKernelApps()) {
                if (dependency.packageName.equals(installed.packageName)
                        && !TextUtils.equals(installed.pluginName, app.pluginName)) {
                    provider = installed;
                    break;
                }
            }
            if (provider == null || provider.versionCode == null
                    || !provider.versionCode.isValid(dependency.minVersionCode, dependency.maxVersionCode)) {
                DynamicartLogger.d(TAG, app.pluginName + " needs " + dependency + ", found "
                        + (provider == null ? "nothing" : provider.versionCode));
                return false;
            }
        }
        return true;
    }
}
