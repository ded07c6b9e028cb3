/* Stand-in for the in-house common-utils ViewUtils: view helpers. */
package com.bytedance.utils.commonutils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {
    /** Sets (or with null clears) a view's background drawable. */
    public static void setViewBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }
}
