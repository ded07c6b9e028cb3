package com.ss.android.newmedia.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * The input method manager keeps the last focused views of a window in private fields; once the
 * activity is destroyed those references would keep it alive. This clears the ones that still
 * point into the destroyed activity.
 */
public final class InputMethodManagerUtil {
    private static final String[] FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    private InputMethodManagerUtil() {
    }

    public static void tryFixMemoryLeakOnDestroy(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : FIELDS) {
            try {
                Field f = InputMethodManager.class.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(imm);
                if (value instanceof View && ((View) value).getContext() == activity) {
                    f.set(imm, null);
                }
            } catch (Throwable ignored) {
                // field absent on this platform version, or not accessible
            }
        }
    }
}
