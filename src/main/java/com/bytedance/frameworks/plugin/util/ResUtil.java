/*
 * Lists the apk paths behind an AssetManager by calling, through reflection, its getApkAssets
 * method and then getAssetPath on each returned element; failures are logged and yield an empty or
 * partial list instead of an exception.
 */
package com.bytedance.frameworks.plugin.util;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.reflect.MethodUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The resource paths (apks) an AssetManager was built from. */
public final class ResUtil {
    private ResUtil() {
    }

    /** The paths every AssetManager starts with (the system's framework resources). */
    public static List<String> getDefaultAssetPaths() {
        return getAssetPaths(AssetManager.getSystem());
    }

    /** The manager's paths in load order; empty when they cannot be read. */
    public static List<String> getAssetPaths(AssetManager am) {
        if (am == null) {
            return Collections.emptyList();
        }
        List<String> paths = new ArrayList<>();
        try {
            Method getApkAssets = MethodUtils.getAccessibleMethod(AssetManager.class, "getApkAssets");
            // Without a getApkAssets method the loop never runs and the list stays empty.
            Object apkAssets = getApkAssets == null ? null : getApkAssets.invoke(am);
            // java.lang.reflect.Array reads the returned array without naming its element type.
            for (int i = 0; apkAssets != null && i < Array.getLength(apkAssets); i++) {
                Object one = Array.get(apkAssets, i);
                Method getAssetPath = MethodUtils.getAccessibleMethod(one.getClass(), "getAssetPath");
                String path = getAssetPath == null ? null : (String) getAssetPath.invoke(one);
                // Null or empty paths are skipped.
                if (!TextUtils.isEmpty(path)) {
                    paths.add(path);
                }
            }
        } catch (Exception e) {
            Logger.e("getAssetPaths failed: " + e);
        }
        return paths;
    }

    public static String getAssetPathsStr(AssetManager am) {
        // Joins with commas, e.g. two paths give "p1,p2"; no paths give an empty string.
        return TextUtils.join(",", getAssetPaths(am));
    }
}
