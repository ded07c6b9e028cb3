/* Stand-in for the shared UI utility (com.bytedance.common.utility.UIUtils): the members callers use. */
package com.bytedance.common.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

public final class UIUtils {
    private UIUtils() {
    }

    public static float dip2Px(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /** Shows a short toast with the text of textRes (the icon is a decoration); posted to the main thread. */
    public static void displayToastWithIcon(final Context context, final int iconRes, final int textRes) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), textRes, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /** Sets the background but keeps the view's current padding (a background may carry its own). */
    public static void setViewBackgroundWithPadding(View view, Drawable background) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackground(background);
        view.setPadding(left, top, right, bottom);
    }
}
