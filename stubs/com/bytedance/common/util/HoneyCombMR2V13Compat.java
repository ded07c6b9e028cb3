/* Stand-in for the in-house utility library's API 13 compat helper. */
package com.bytedance.common.util;

import android.graphics.Point;
import android.view.Display;

public class HoneyCombMR2V13Compat {
    /** Fills size with the display's size in pixels. */
    public static void getDisplaySize(Display display, Point size) {
        if (display != null && size != null) {
            display.getSize(size);
        }
    }
}
