/* Stand-in for TTNet's debug switches. */
package com.bytedance.ttnet.debug;

import android.content.Context;

public class DebugSetting {
    private static volatile boolean sX86Support;

    public static void x86Support(Context context, boolean support) {
        sX86Support = support;
    }

    public static boolean isX86Support() {
        return sX86Support;
    }
}
