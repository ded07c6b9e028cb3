/*
 * Adapts a Keva repository to Android's SharedPreferences interface, so code that expects
 * SharedPreferences reads and writes through Keva. The constructor first gives the shared
 * KevaBuilder a context, then opens the named repo in multi-process or default mode. Editor writes
 * go straight to Keva as each put, remove or clear is called, so commit and apply do nothing and
 * commit always reports success. Change listeners are accepted but never stored or notified.
 */
package com.bytedance.mpaas.keva;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.bytedance.keva.Keva;
import com.bytedance.keva.KevaBuilder;

import java.util.Map;
import java.util.Set;

public class KevaSharedPreferences implements SharedPreferences {
  Keva mKeva;
  private final Context mContext;
  private static volatile boolean inited = false;

  public KevaSharedPreferences(Context context, String name, int mode) {
    mContext = context;
    // init runs before getRepo, so the builder already holds a context when the repo is opened.
    init(context);
    // Keva repo mode: 1 = multi process, 0 = default
    if (mode == Context.MODE_MULTI_PROCESS) {
      mKeva = Keva.getRepo(name, 1);
    } else {
      mKeva = Keva.getRepo(name, 0);
    }
  }

  /**
   * Sets the process-wide KevaBuilder context; once the volatile inited flag is true, later calls
   * return without taking the lock.
   */
  private static void init(Context context) {
    if (!inited) {
      synchronized (KevaSharedPreferences.class) {
        inited = true;
        KevaBuilder builder = KevaBuilder.getInstance();
        // An Application is used as is; any other context is swapped for its application context,
        // so the process-wide builder does not keep an Activity.
        if (context instanceof Application) {
          builder.setContext(context);
        } else {
          builder.setContext(context.getApplicationContext());
        }
      }
    }
  }

  @Override
  public Map<String, ?> getAll() {
    return mKeva.getAll();
  }

  @Nullable
  @Override
  public String getString(String key, @Nullable String defValue) {
    String v = mKeva.getString(key, defValue);
    // When Keva yields null but the caller gave a non-null default, the default is returned
    // instead.
    if (v == null && defValue != null) {
      return defValue;
    }
    return v;
  }

  @Nullable
  @Override
  public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
     return mKeva.getStringSet(key,defValues);
  }

  @Override
  public int getInt(String key, int defValue) {
     return mKeva.getInt(key,defValue);
  }

  @Override
  public long getLong(String key, long defValue) {
    return mKeva.getLong(key,defValue);
  }

  @Override
  public float getFloat(String key, float defValue) {
    return mKeva.getFloat(key,defValue);
  }

  @Override
  public boolean getBoolean(String key, boolean defValue) {
    return mKeva.getBoolean(key,defValue);
  }

  @Override
  public boolean contains(String key) {
    return mKeva.contains(key);
  }

  @Override
  public Editor edit() {
    // Each call returns a new editor over the same repo; there is no pending batch to discard.
    return new KevaEditor(mKeva);
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

  }

  static class KevaEditor implements Editor {
    final Keva mKeva;
    KevaEditor(Keva keva) {
      mKeva = keva;
    }

    @Override
    public Editor putString(String key, @Nullable String value) {
      mKeva.storeString(key,value);
      return this;
    }

    @Override
    public Editor putStringSet(String key, @Nullable Set<String> values) {
      mKeva.storeStringSet(key,values);
      return this;
    }

    @Override
    public Editor putInt(String key, int value) {
      mKeva.storeInt(key,value);
      return this;
    }

    @Override
    public Editor putLong(String key, long value) {
      mKeva.storeLong(key,value);
      return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
      mKeva.storeFloat(key,value);
      return this;
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
      mKeva.storeBoolean(key,value);
      return this;
    }

    @Override
    public Editor remove(String key) {
      mKeva.erase(key);
      return this;
    }

    @Override
    public Editor clear() {
      mKeva.clear();
      return this;
    }

    @Override
    public boolean commit() {
      // The put calls have already written to Keva, so nothing is left to commit.
      return true;
    }

    @Override
    public void apply() {

    }
  }
}
