package com.ss.android.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatDelegate;

import com.bytedance.mpaas.app.LaunchApplication;
import com.ss.android.messagebus.MessageBus;
import com.ss.android.night.NightModeChangedEvent;
import com.ss.android.night.NightModeManager;

/**
 * The app's night-mode switch, kept in SharedPreferences "theme_config" so it survives restarts.
 * Switching it sets AppCompat's default night mode, posts a {@link NightModeChangedEvent} on the
 * MessageBus (night-mode views) and tells the {@link NightModeManager} listeners (activities).
 */
public final class ThemeConfig {
    static final String SP_NAME = "theme_config";
    static final String KEY_NIGHT_MODE = "night_mode_toggled";

    private static Context sContext;
    private static Boolean sNightMode;

    private ThemeConfig() {
    }

    /** Gives the config its context; the application context is kept. */
    public static synchronized void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sNightMode = null;
        }
    }

    public static synchronized boolean isNightModeToggled() {
        if (sNightMode == null) {
            SharedPreferences sp = prefs();
            if (sp == null) {
                return false;
            }
            sNightMode = sp.getBoolean(KEY_NIGHT_MODE, false);
        }
        return sNightMode;
    }

    /** Stores the mode and announces it when it changed. */
    public static void setNightModeToggled(Context context, boolean night) {
        synchronized (ThemeConfig.class) {
            if (sContext == null) {
                init(context);
            }
            boolean old = isNightModeToggled();
            sNightMode = night;
            SharedPreferences sp = prefs();
            if (sp != null) {
                sp.edit().putBoolean(KEY_NIGHT_MODE, night).apply();
            }
            if (old == night) {
                return;
            }
        }
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        MessageBus.getInstance().post(new NightModeChangedEvent(night));
        NightModeManager.notifyNightModeChanged(night);
    }

    private static SharedPreferences prefs() {
        Context ctx = sContext != null ? sContext : LaunchApplication.getContext();
        return ctx == null ? null : ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
