package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's advertising id (OAID) as far as the app can know it: only a value handed in by the
 * app (setOaid) and kept in preferences; the phone's id service is not asked.
 */
public class Oaid {
    private static volatile Oaid sInstance;
    private final SharedPreferences mSp;

    private Oaid(Context context) {
        mSp = context.getSharedPreferences(AppLogConstants.getDeviceParamsSpName(), Context.MODE_PRIVATE);
    }

    public static Oaid instance(Context context) {
        if (sInstance == null) {
            synchronized (Oaid.class) {
                if (sInstance == null) {
                    sInstance = new Oaid(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return sInstance;
    }

    public String getOaidId() {
        return mSp.getString("oaid", null);
    }

    public void setOaid(String oaid) {
        mSp.edit().putString("oaid", oaid).apply();
    }
}
