/*
 * Identifies the current process and can rename it. The process name is found by matching this pid
 * against the ActivityManager's running-process list, and it is cached in a static field once
 * found. The main-process and plugin-process checks build on that lookup. A name with no colon
 * that equals the package name counts as main, and one containing ":plugin" counts as a plugin
 * process.
 */
package com.bytedance.frameworks.plugin.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.reflect.MethodUtils;

public class ProcessHelper {

    /**
     * Renames the process through the hidden static Process.setArgV0; any failure is only logged.
     */
    public static final void setProcessName(String name) {
        try {
            MethodUtils.getAccessibleMethod(
                    Class.forName("android.os.Process"),
                    "setArgV0", String.class).invoke(null, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty means the name has not been found yet, so the next call repeats the lookup.
     */
    private static String sCurrentProcessName;

    public static final String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(sCurrentProcessName)) {
            return sCurrentProcessName;
        }
        String currentProcessName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // If no entry matches this pid, the cache stays unset and null is returned.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    sCurrentProcessName = appProcess.processName;
                    currentProcessName = appProcess.processName;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentProcessName;
    }

    public static boolean isMainProcess(Context context) {
        String currentProcessName = getCurrentProcessName(context);
        if (currentProcessName == null) {
            return false;
        }
        // Names with a colon belong to secondary processes such as "pkg:remote", even though they
        // start with the package name.
        if (currentProcessName.contains(":")) {
            return false;
        }

        return currentProcessName.equals(context.getPackageName());
    }

    public static boolean isPluginProcess(Context context) {
        String currentProcessName = getCurrentProcessName(context);
        if (currentProcessName == null) {
            return false;
        }

        // This is a substring match, so a name like "pkg:plugin2" also counts.
        if (currentProcessName.contains(":plugin")) {
            return true;
        }

        return false;
    }
}
