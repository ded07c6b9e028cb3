package com.ss.android.theme;

import java.util.HashMap;
import java.util.Map;

/**
 * Day-to-night theme pairs. {@link #adjustTheme} answers the night theme of a day theme while
 * night mode is on, and the theme itself otherwise (or when no pair is registered).
 */
public final class ThemeCompat {
    private static final Map<Integer, Integer> sNightThemes = new HashMap<>();

    private ThemeCompat() {
    }

    public static synchronized void registerNightTheme(int dayTheme, int nightTheme) {
        sNightThemes.put(dayTheme, nightTheme);
    }

    static synchronized boolean hasNightThemes() {
        return !sNightThemes.isEmpty();
    }

    public static synchronized int adjustTheme(int resId) {
        if (!ThemeConfig.isNightModeToggled()) {
            return resId;
        }
        Integer night = sNightThemes.get(resId);
        return night != null ? night : resId;
    }
}
