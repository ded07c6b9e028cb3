/*
 * Builds per-instance route names by appending "_" and a hash, and strips that suffix to recover
 * the base name.
 */
package com.bytedance.flutter.vessel.utils;

import android.text.TextUtils;

public class RouteUtils {

    public static String getOriginRouteName(String uniqueRouteName) {
        if (TextUtils.isEmpty(uniqueRouteName)) {
            return "unknown";
        }
        // Example: "home_-5" gives "home"; "_x" has its underscore at index 0, so it is returned
        // unchanged.
        int index = uniqueRouteName.lastIndexOf("_");
        if (index > 0) {
            return uniqueRouteName.substring(0, index);
        }
        return uniqueRouteName;
    }

    public static String getUniqueRouteName(String routeName, Object id) {
        return routeName + "_" + id.hashCode();
    }
}
