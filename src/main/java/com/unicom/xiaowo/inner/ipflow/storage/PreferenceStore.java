package com.unicom.xiaowo.inner.ipflow.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's settings file of the app; a missing value reads as "". */
public final class PreferenceStore {
    private static PreferenceStore instance;
    private final Context app;
    private final SharedPreferences prefs;

    private PreferenceStore(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("unicom_xiaowo_ipflow", Context.MODE_PRIVATE);
    }

    /** The store of the context's app; a null context gives the one made before. */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (instance == null || instance.app != app) {
                instance = new PreferenceStore(app);
            }
        } else if (instance == null) {
            throw new IllegalStateException("IpFlow is not started: no context");
        }
        return instance;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }
}
