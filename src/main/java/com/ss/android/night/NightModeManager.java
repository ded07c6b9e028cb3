/*
 * Tracks night-mode listeners through weak references and tells them about a mode switch. It also
 * rewrites the night bits of a context's resource configuration from ThemeConfig. The static list
 * is guarded by its own lock in register, unregister and notify.
 */
package com.ss.android.night;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ss.android.theme.ThemeConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners (activities) told of night-mode switches and brings a context's resource
 * configuration in line with the current mode.
 */
public final class NightModeManager {

    public interface Listener {
        void onNightModeChanged(boolean isNight);
    }

    private static final List<WeakReference<Listener>> sListeners = new ArrayList<>();

    private NightModeManager() {
    }

    public static void registerListener(Listener listener) {
        if (listener == null) return;
        synchronized (sListeners) {
            // A listener that is already registered is not added again.
            for (WeakReference<Listener> ref : sListeners) {
                if (ref.get() == listener) return;
            }
            sListeners.add(new WeakReference<>(listener));
        }
    }

    public static void unregisterListener(Listener listener) {
        synchronized (sListeners) {
            // The list is walked backwards so removal by index is safe. Cleared references are
            // pruned in the same pass.
            for (int i = sListeners.size() - 1; i >= 0; i--) {
                Listener l = sListeners.get(i).get();
                if (l == null || l == listener) sListeners.remove(i);
            }
        }
    }

    /** Tells every registered listener about the new mode. */
    public static void notifyNightModeChanged(boolean isNight) {
        // Live listeners are copied under the lock and called outside it, so a listener may
        // unregister itself from its callback.
        List<Listener> copy = new ArrayList<>();
        synchronized (sListeners) {
            for (WeakReference<Listener> ref : sListeners) {
                Listener l = ref.get();
                if (l != null) copy.add(l);
            }
        }
        for (Listener l : copy) {
            l.onNightModeChanged(isNight);
        }
    }

    /** Sets the night bits of the context's resource configuration from ThemeConfig. */
    @SuppressWarnings("deprecation")
    public static void updateConfiguration(Context context) {
        if (context == null) return;
        Resources res = context.getResources();
        // The change is made on a copy and then applied through updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        int night = ThemeConfig.isNightModeToggled()
                ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        // If the night bits already match, nothing is applied.
        if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return;
        // Only the night bits are replaced. For example, uiMode = TYPE_NORMAL | UI_MODE_NIGHT_NO
        // with night mode toggled becomes TYPE_NORMAL | UI_MODE_NIGHT_YES.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
