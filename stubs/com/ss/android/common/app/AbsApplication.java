/*
 * Stand-in for the common app base: here only its static access to the running application,
 * set by whoever starts first (the TTNet stand-in does).
 */
package com.ss.android.common.app;

import android.content.Context;

public class AbsApplication {
    private static volatile Context sAppContext;

    public static void setAppContext(Context context) {
        sAppContext = context == null ? null
                : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getInst() {
        return sAppContext;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
