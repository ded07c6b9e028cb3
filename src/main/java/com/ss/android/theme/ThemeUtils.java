package com.ss.android.theme;

import android.app.Activity;

/** Re-applies an activity's theme through ThemeCompat when the night mode changes. */
public final class ThemeUtils {

    /** An activity whose theme follows the night mode; it remembers the theme it was given. */
    public interface ITheme {
        int getOriginTheme();

        void setTheme(int resId);
    }

    private ThemeUtils() {
    }

    /** Themes need adjusting only once a night variant of some theme is registered. */
    public static boolean needAdjustTheme() {
        return ThemeCompat.hasNightThemes();
    }

    /** Sets the activity's original theme again, so ITheme.setTheme picks the day or night variant. */
    public static void setTheme(Activity activity) {
        if (!(activity instanceof ITheme) || !needAdjustTheme()) {
            return;
        }
        int origin = ((ITheme) activity).getOriginTheme();
        if (origin > 0) {
            ((ITheme) activity).setTheme(origin);
        }
    }
}
