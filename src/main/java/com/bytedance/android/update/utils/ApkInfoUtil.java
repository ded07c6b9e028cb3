/*
 * Reads integer version codes through PackageManager, either from an APK file on disk or from the
 * running app's own package. Both methods return -1 when no package info is available. The
 * constructor throws, so the class only holds static helpers.
 */
package com.bytedance.android.update.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkInfoUtil {
    private ApkInfoUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static int getApkVersionCode(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        // getPackageArchiveInfo returns null for a missing or unparsable archive, and that case
        // becomes -1.
        return info == null ? -1 : info.versionCode;
    }

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo == null ? -1 : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
