/*
 * Stand-in for the common library's NightModeHacker: keeps resources in the app's day/night mode by
 * setting the night bits of their configuration, so "-night" resources are chosen. The
 * application's resources (kept by saveAppResources) follow the activity's, so views built from
 * the application context match the screen.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class NightModeHacker {
    private static volatile Resources sAppResources;

    private NightModeHacker() {
    }

    /** Remembers the application's resources (once). */
    public static void saveAppResources(Context context) {
        if (sAppResources == null && context != null) {
            Context app = context.getApplicationContext();
            sAppResources = (app != null ? app : context).getResources();
        }
    }

    public static boolean isNight(Configuration config) {
        return config != null
                && (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Puts the context's resources, and the saved application resources, into night or day mode. */
    public static void hook(Context context, boolean isNight) {
        if (context != null) {
            apply(context.getResources(), isNight);
        }
        Resources app = sAppResources;
        if (app != null && (context == null || app != context.getResources())) {
            apply(app, isNight);
        }
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources res, boolean isNight) {
        if (res == null) {
            return;
        }
        Configuration config = new Configuration(res.getConfiguration());
        int night = isNight ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) {
            return;
        }
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
