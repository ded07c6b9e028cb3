package com.bytedance.frameworks.plugin.helper;

import com.bytedance.frameworks.plugin.reflect.MethodUtils;

/** Access to the process's android.app.ActivityThread. */
public final class ActivityThreadHelper {
    private ActivityThreadHelper() {
    }

    /** The current ActivityThread, or null when it cannot be reached. */
    public static Object currentActivityThread() {
        try {
            return MethodUtils.invokeStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
        } catch (Exception e) {
            return null;
        }
    }
}
