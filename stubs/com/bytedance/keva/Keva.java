/*
 * Stand-in for Keva (a key-value store): each repo is kept in the app's SharedPreferences file
 * "keva_<name>" (multi-process repos: "keva_mp_<name>", opened with MODE_MULTI_PROCESS). Every
 * store is committed at once.
 */
package com.bytedance.keva;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Keva {
    public static final int MODE_SINGLE_PROCESS = 0;
    public static final int MODE_MULTI_PROCESS = 1;

    private static final Map<String, Keva> sRepos = new ConcurrentHashMap<>();
    private final SharedPreferences mSp;
    private final String mName;

    private Keva(String name, SharedPreferences sp) {
        mName = name;
        mSp = sp;
    }

    public static Keva getRepo(String name) {
        return getRepo(name, MODE_SINGLE_PROCESS);
    }

    @SuppressWarnings("deprecation")
    public static Keva getRepo(String name, int mode) {
        Context context = KevaBuilder.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("KevaBuilder.setContext must be called first");
        }
        final String file = (mode == MODE_MULTI_PROCESS ? "keva_mp_" : "keva_") + name;
        return sRepos.computeIfAbsent(file, f -> new Keva(name, context.getSharedPreferences(f,
                mode == MODE_MULTI_PROCESS ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)));
    }

    public String getName() { return mName; }

    public Map<String, ?> getAll() { return mSp.getAll(); }
    public boolean contains(String key) { return mSp.contains(key); }
    public String getString(String key, String def) { return mSp.getString(key, def); }
    public Set<String> getStringSet(String key, Set<String> def) {
        Set<String> v = mSp.getStringSet(key, def);
        return v == null ? null : new HashSet<>(v);
    }
    public int getInt(String key, int def) { return mSp.getInt(key, def); }
    public long getLong(String key, long def) { return mSp.getLong(key, def); }
    public float getFloat(String key, float def) { return mSp.getFloat(key, def); }
    public boolean getBoolean(String key, boolean def) { return mSp.getBoolean(key, def); }

    public void storeString(String key, String value) { mSp.edit().putString(key, value).commit(); }
    public void storeStringSet(String key, Set<String> value) { mSp.edit().putStringSet(key, value).commit(); }
    public void storeInt(String key, int value) { mSp.edit().putInt(key, value).commit(); }
    public void storeLong(String key, long value) { mSp.edit().putLong(key, value).commit(); }
    public void storeFloat(String key, float value) { mSp.edit().putFloat(key, value).commit(); }
    public void storeBoolean(String key, boolean value) { mSp.edit().putBoolean(key, value).commit(); }
    public void erase(String key) { mSp.edit().remove(key).commit(); }
    public void clear() { mSp.edit().clear().commit(); }
}
