/*
 * Stand-in for the common-utility SDK's ManifestData: reads <meta-data> of the application.
 */
package com.bytedance.common.utility.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestData {

    private static Bundle metaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData != null ? info.metaData : new Bundle();
    }

    public static Object get(Context context, String key) {
        try {
            return metaData(context).get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The value as text, or null when the key is absent. */
    public static String getString(Context context, String key) {
        Object v = get(context, key);
        return v == null ? null : String.valueOf(v);
    }

    /** The value as an int; throws NumberFormatException when absent or not a number. */
    public static int getInt(Context context, String key) {
        Object v = get(context, key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.parseInt(String.valueOf(v));
    }
}
