/*
 * Static Android helpers for package lookup, activity resolution, URL hosts, string lookup in maps
 * and class presence.
 */
package com.bytedance.flutter.vessel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class Utils {

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        List<PackageInfo> installedPackages = null;
        try {
            // A failure from the package manager is treated as not installed.
            installedPackages = context.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            return false;
        }
        if (installedPackages != null && !installedPackages.isEmpty()) {
            // Linear scan over every installed package, comparing names exactly.
            for (PackageInfo info : installedPackages) {
                if (info != null && TextUtils.equals(packageName, info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppNeedUpgrade(Context context, String packageName) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            // The package name is used as the intent action; the result is true when no
            // default-category activity handles it, and also when the context or name is missing.
            Intent intent = new Intent();
            intent.setAction(packageName);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager pm = context.getPackageManager();
            ActivityInfo activityInfo = intent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);
            return activityInfo == null;
        }
        return true;
    }

    /**
     * Get domain from url.
     *
     * @param url the url to parse
     * @return the host of the url, or an empty string if the url is empty
     */
    public static String getDomainFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        // Uri.getHost returns null when the string has no authority, for example "path/x".
        String domain = uri.getHost();
        return domain;
    }

    public static String getSafeStringFromMap(Object key, Map map) {
        // A missing key or a null value gives ""; a non-String value makes the cast throw
        // ClassCastException.
        Object obj = map.get(key);
        if (obj == null) {
            return "";
        } else {
            return (String) obj;
        }
    }

    public static boolean hasClass(String className) {
        try {
            // Class.forName also initialises the class; catching Throwable makes linkage errors
            // count as absent too.
            Class.forName(className);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }
}
