/*
 * Reports whether the application is marked debuggable by testing FLAG_DEBUGGABLE in its
 * ApplicationInfo flags, and answers false if reading them throws.
 */
package com.bytedance.flutter.dynamicart.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;

public class AppStateUtils {
    public static boolean isApkInDebug(@NonNull Application application) {
        try {
            ApplicationInfo info = application.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
