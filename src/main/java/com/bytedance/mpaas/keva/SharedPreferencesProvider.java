/*
 * Caches KevaSharedPreferences by name. It keeps at most one multi-process and one private
 * instance per name, so repeated lookups share the same object. Any mode other than
 * MODE_MULTI_PROCESS maps to the private instance.
 */
package com.bytedance.mpaas.keva;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedPreferencesProvider {
  private final Context mContext;
  private final Map<String, SharedPreferencesHolder> map = new ConcurrentHashMap<>();

  public SharedPreferencesProvider(Context context) {
    mContext = context;
  }

  /**
   * synchronized stops two threads from creating duplicate holders or instances for the same name.
   */
  public synchronized SharedPreferences getSharedPreferences(String name, int mode) {
    SharedPreferencesHolder holder = map.get(name);
    if (holder == null) {
      holder = new SharedPreferencesHolder();
      map.put(name, holder);
    }
    if (mode == Context.MODE_MULTI_PROCESS) {
      if (holder.Multiple == null) {
        holder.Multiple = new KevaSharedPreferences(mContext, name, Context.MODE_MULTI_PROCESS);
      }
      return holder.Multiple;
    } else {
      if (holder.Single == null) {
        holder.Single = new KevaSharedPreferences(mContext, name, Context.MODE_PRIVATE);
      }
      return holder.Single;
    }
  }

  static class SharedPreferencesHolder {
    SharedPreferences Multiple;
    SharedPreferences Single;
  }
}
