/*
 * Reads the "gaid" key from its own preference file, null until something stores it; clearSp wipes
 * that whole file, not only this key.
 */
package com.ss.android.deviceregister;

import android.content.Context;

/** The stored Google advertising id. */
public class GaidGetter {
    static final String SP = "device_register_gaid";

    public static String get(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("gaid", null);
    }

    public static void clearSp(Context context) {
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
