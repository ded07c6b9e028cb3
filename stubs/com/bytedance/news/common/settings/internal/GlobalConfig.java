/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import android.content.Context;

/** The application context the settings runtime works with. */
public final class GlobalConfig {
    private static volatile Context sContext;

    private GlobalConfig() {
    }

    public static void setContext(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext() {
        if (sContext == null) {
            // no explicit init: the running application, as the process knows it
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                setContext((Context) app);
            } catch (ReflectiveOperationException ignored) {
                // stays null
            }
        }
        return sContext;
    }
}
