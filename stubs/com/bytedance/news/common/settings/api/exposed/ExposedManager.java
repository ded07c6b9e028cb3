/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api.exposed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Records which settings keys the app has read (exposed), kept in SharedPreferences. */
public class ExposedManager {
    private static volatile ExposedManager sInstance;
    private final SharedPreferences mSp;
    private final Set<String> mExposed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ExposedManager(Context context) {
        mSp = context.getSharedPreferences("__settings_exposed.sp", Context.MODE_PRIVATE);
        mExposed.addAll(mSp.getStringSet("exposed_keys", new HashSet<String>()));
    }

    public static ExposedManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExposedManager.class) {
                if (sInstance == null) {
                    sInstance = new ExposedManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return sInstance;
    }

    public void markExposed(String key) {
        if (key != null && mExposed.add(key)) {
            mSp.edit().putStringSet("exposed_keys", new HashSet<>(mExposed)).apply();
        }
    }

    public boolean isExposed(String key) {
        return mExposed.contains(key);
    }
}
