package com.ss.android.deviceregister;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * Tells whether the app data came to this device from another one (a restored backup): the device
 * fingerprint stored by disableComponent() at the last start differs from the current one.
 */
public class MigrateDetector {
    private static final String SP = "device_register_migrate";
    private final Context mContext;

    public MigrateDetector(Context context) {
        mContext = context;
    }

    static String fingerprint(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        return Build.FINGERPRINT + "|" + androidId;
    }

    public boolean isMigrate() {
        String stored = mContext.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("fingerprint", null);
        return stored != null && !stored.equals(fingerprint(mContext));
    }

    /** Marks the data as belonging to this device from now on. */
    public void disableComponent() {
        SharedPreferences sp = mContext.getSharedPreferences(SP, Context.MODE_PRIVATE);
        sp.edit().putString("fingerprint", fingerprint(mContext)).apply();
    }
}
