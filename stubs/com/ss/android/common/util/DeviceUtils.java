/*
 * Stand-in for the common library's DeviceUtils: screen facts of the device; here the status bar
 * height.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.res.Resources;

public final class DeviceUtils {
    private static final float DEFAULT_STATUS_BAR_DP = 25f;

    private DeviceUtils() {
    }

    /** The system's status bar height in pixels; 25 dp when the system does not say. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int height = res.getDimensionPixelSize(id);
            if (height > 0) {
                return height;
            }
        }
        return Math.round(DEFAULT_STATUS_BAR_DP * res.getDisplayMetrics().density);
    }
}
