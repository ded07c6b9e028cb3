/* Stand-in for the shared UI utility (com.bytedance.common.utility.UIUtils): the members callers use. */
package com.bytedance.common.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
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
}
