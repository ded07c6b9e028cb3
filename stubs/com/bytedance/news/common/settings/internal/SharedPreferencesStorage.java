/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.news.common.settings.api.Storage;

/** Storage over one SharedPreferences file; writes are collected in one editor until apply(). */
public class SharedPreferencesStorage implements Storage {
    private final SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;

    public SharedPreferencesStorage(Context context, String name) {
        mSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private synchronized SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mSp.edit();
        }
        return mEditor;
    }

    @Override
    public boolean contains(String key) {
        return mSp.contains(key);
    }

    @Override
    public int getInt(String key) {
        return mSp.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return mSp.getLong(key, 0L);
    }

    @Override
    public float getFloat(String key) {
        return mSp.getFloat(key, 0f);
    }

    @Override
    public boolean getBoolean(String key) {
        return mSp.getBoolean(key, false);
    }

    @Override
    public String getString(String key) {
        return mSp.getString(key, null);
    }

    @Override
    public void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        editor().putFloat(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    @Override
    public synchronized void apply() {
        if (mEditor != null) {
            // commit, so a read right after apply() on another instance sees the value
            mEditor.commit();
            mEditor = null;
        }
    }
}
