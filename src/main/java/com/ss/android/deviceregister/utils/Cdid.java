/*
 * Returns a per-install random UUID, read from private SharedPreferences on the first call or
 * created and saved there if absent, then cached in a static field.
 */
package com.ss.android.deviceregister.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Cdid {
    private static final String SP_FILE = "com.ss.android.deviceregister.utils.Cdid";
    private static final String KEY_CDID = "cdid";
    private static final AtomicBoolean sInited = new AtomicBoolean(false);
    private static String cdid = "";

    private Cdid() {

    }

    public static synchronized String get(Context context) {
        if (context == null) {
            return cdid;
        }

        // The flag flips only on a call with a non-null context, so null-context calls made before
        // then return "" and load nothing.
        if (sInited.compareAndSet(false, true)) {
            SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
            cdid = sp.getString(KEY_CDID, "");
            if (TextUtils.isEmpty(cdid)) {
                cdid = UUID.randomUUID().toString();
                sp.edit().putString(KEY_CDID, cdid).apply();
            }
        }
        return cdid;
    }
}
