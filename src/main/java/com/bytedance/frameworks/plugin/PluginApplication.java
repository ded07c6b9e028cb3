package com.bytedance.frameworks.plugin;

import android.content.Context;

/** The host application's context, as the plugin framework uses it everywhere. */
public final class PluginApplication {
    private static volatile Context sAppContext;

    private PluginApplication() {
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        sAppContext = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
