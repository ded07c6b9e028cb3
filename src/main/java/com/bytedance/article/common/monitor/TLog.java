/*
 * A front end for logging that passes each call through a set of registered interceptors and then
 * on to ALog. The static initializer creates the interceptor set and registers the cache and
 * checker interceptors, also making the cache interceptor ALog's cache callback. A force-close
 * flag makes every logging method return at once. isLoggable answers level checks from a cached
 * threshold, taken from ALog's config or set by changeLevel. JsonFormat and BundleFormat are
 * fluent builders whose output is handed to the overloads that take them.
 */
package com.bytedance.article.common.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.tlog.interceptor.ILogInterceptor;
import com.bytedance.tlog.interceptor.LogCacheIntercaptor;
import com.bytedance.tlog.interceptor.LogCheckerInterceptor;
import com.ss.android.agilelogger.ALog;
import com.ss.android.agilelogger.utils.FormatUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class TLog {
  public static final String MODEL_LOG_PREFIX = "TLog:";
  private static final String TAG = MODEL_LOG_PREFIX + TLog.class.getSimpleName();
  /**
   * -1 means not yet known; isLoggable fills it from ALog's config once ALog is initialized, and
   * changeLevel sets it directly.
   */
  private static int sLoggableLevel = -1;
  private static boolean sForceClose = false;
  /**
   * CopyOnWriteArraySet lets interceptors be added or removed while interceptLogCall iterates,
   * keeps insertion order, and ignores a second add of the same instance.
   */
  private static Set<ILogInterceptor> sLogInterceptors;

  static {
    // The set must exist before the addLogInterceptor calls below, which would otherwise fail on a
    // null field.
    sLogInterceptors = new CopyOnWriteArraySet<>();
    addLogInterceptor(LogCacheIntercaptor.INSTANCE);
    addLogInterceptor(LogCheckerInterceptor.INSTANCE);
    ALog.setILogCacheCallback(LogCacheIntercaptor.INSTANCE);
  }

  public static void addLogInterceptor(ILogInterceptor interceptor) {
    if (interceptor != null)
      sLogInterceptors.add(interceptor);
  }

  public static void removeLogInterceptor(ILogInterceptor interceptor) {
    if (interceptor != null) {
      sLogInterceptors.remove(interceptor);
    }
  }

  /**
   * Interceptors run in registration order, and each sees the call only while its enable() returns
   * true; a disabled one is checked again on the next call.
   */
  public static void interceptLogCall(int level, String tag, String msg, Object value) {
    for (ILogInterceptor interceptor : sLogInterceptors) {
      if (interceptor != null && interceptor.enable()) {
        interceptor.onLogCall(level, tag, msg, value);
      }
    }
  }

  /**
   * only set console output
   * @param output whether need the console output
   */
  public static void setDebugMode(boolean output) {
    // Logged through TLog itself, so the message is written before the console setting changes and
    // is skipped entirely when force-close is on.
    TLog.i(TAG, "[setDebugMode] logcat output = "+output);
    ALog.setDebug(output);
  }

  public static boolean debug() {
    return isLoggable(Log.DEBUG);
  }

  /**
   * Returns false while force-close is on. Before the threshold is known, and while ALog is not
   * initialized, INFO is used without caching, e.g. Log.DEBUG (3) gives false and Log.WARN (5)
   * gives true. The first call after ALog initializes stores ALog's level for all later calls.
   */
  public static boolean isLoggable(int level) {
    if(sForceClose){
      return false;
    }
    if (sLoggableLevel == -1) {
      if (ALog.isInitSuccess()) {
        sLoggableLevel = ALog.sConfig.getLevel();
        TLog.w(TAG, "[isLoggable] init sLoggableLevel by alog config:" + sLoggableLevel);
        return sLoggableLevel <= level;
      }
      return Log.INFO <= level;
    } else {
      return sLoggableLevel <= level;
    }
  }

  public static void setForceClose(boolean forceClose){
    sForceClose = forceClose;
  }

  public static void setBlackTagSet(Set<String> blackTagSet) {
    if (ALog.isInitSuccess()) {
      TLog.i(TAG, "[setBlackTagSet] set Alog blackTagSet = " + blackTagSet);
      ALog.setBlackTagSet(blackTagSet);
    } else {
      TLog.w(TAG, "[setBlackTagSet] Alog is not init !");
    }
  }

  /**
   * sLoggableLevel is updated even when ALog is not initialized, so isLoggable follows the new
   * level from then on and no longer reads ALog's config.
   */
  public static void changeLevel(int alogLevel) {
    if (ALog.isInitSuccess()) {
      TLog.i(TAG, "[changeLevel] change Alog level to " + alogLevel + " , sLoggableLevel :" + sLoggableLevel + " -> " + alogLevel);
      ALog.changeLevel(alogLevel);
    } else {
      TLog.w(TAG, "[changeLevel] Alog is not init success ,do nothing!");
    }
    sLoggableLevel = alogLevel;
  }

  /**
   * The level methods do not consult isLoggable; they notify the interceptors with the message and
   * no value, then forward the message to ALog unchanged.
   */
  public static void v(String tag, String msgFormat) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.VERBOSE, tag, msgFormat, null);
    ALog.v(tag, msgFormat);
  }

  public static void d(String tag, String msgFormat) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.DEBUG, tag, msgFormat, null);
    ALog.d(tag, msgFormat);
  }

  public static void i(String tag, String msgFormat) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.INFO, tag, msgFormat, null);
    ALog.i(tag, msgFormat);
  }

  public static void w(String tag, String msgFormat) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.WARN, tag, msgFormat, null);
    ALog.w(tag, msgFormat);
  }

  public static void w(String tag, String msgFormat, Throwable tr) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.WARN, tag, msgFormat, tr);
    ALog.w(tag, msgFormat, tr);
  }

  /**
   * The Throwable-only variants pass an empty message to the interceptors and the Throwable as the
   * value.
   */
  public static void w(String tag, Throwable tr) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.WARN, tag, "", tr);
    ALog.w(tag, tr);
  }

  public static void e(String tag, String msgFormat) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.ERROR, tag, msgFormat, null);
    ALog.e(tag, msgFormat);
  }

  public static void e(String tag, String msgFormat, Throwable tr) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.ERROR, tag, msgFormat, tr);
    ALog.e(tag, msgFormat, tr);
  }

  public static void e(String tag, Throwable tr) {
    if (sForceClose)
    {
      return;
    }
    interceptLogCall(Log.ERROR, tag, "", tr);
    ALog.e(tag, tr);
  }

  public static void header(int level, String tag, String header) {
    if (sForceClose) {
      return;
    }
    interceptLogCall(level, tag, header, null);
    ALog.header(level, tag, header);
  }

  public static void json(int level, String tag, String json) {

    if (sForceClose)
    {
      return;
    }
    interceptLogCall(level, tag, json, null);
    ALog.json(level, tag, json);
  }

  public static void bundle(int level, String tag, Bundle bundle) {

    if (sForceClose)
    {
      return;
    }
    // Structured variants like this one pass an empty message and the object itself as the
    // interceptor value.
    interceptLogCall(level, tag, "", bundle);
    ALog.bundle(level, tag, bundle);
  }

  public static void intent(int level, String tag, Intent intent) {

    if (sForceClose)
    {
      return;
    }
    interceptLogCall(level, tag, "", intent);
    ALog.intent(level, tag, intent);
  }

  public static void throwable(int level, String tag, Throwable tr) {

    if (sForceClose)
    {
      return;
    }
    interceptLogCall(level, tag, "", tr);
    ALog.throwable(level, tag, tr);
  }

  public static void thread(int level, String tag, Thread thread) {

    if (sForceClose)
    {
      return;
    }
    interceptLogCall(level, tag, "", thread);
    ALog.thread(level, tag, thread);
  }

  public static void statcktrace(int level, String tag, StackTraceElement[] stackTraceElements) {

    if (sForceClose)
    {
      return;
    }
    interceptLogCall(level, tag, "", stackTraceElements);
    ALog.statcktrace(level, tag, stackTraceElements);
  }

  public static void println(int level, String tag, String format) {

    if (sForceClose)
    {
      return;
    }
    // Interceptors get an empty message with the text as the value, while ALog receives the text
    // as a plain MSG-type line.
    interceptLogCall(level, tag, "", format);
    ALog.println(level, tag, format, FormatUtils.TYPE.MSG);
  }

  /**
   * Overloads taking a JsonFormat, BundleFormat, JSONObject or Bundle go straight to ALog without
   * calling the interceptors.
   */
  public static void json(int level, String tag, JsonFormat format) {

    if (sForceClose)
    {
      return;
    }
    if (format != null) {
      try {
        // build() can return null if serialization fails; any exception from ALog here is
        // swallowed.
        ALog.json(level, tag, format.build());
      } catch (Exception e) {
      }
    }
  }

  public static void bundle(int level, String tag, BundleFormat format) {

    if (sForceClose)
    {
      return;
    }
    if (format != null) {
      try {
        ALog.bundle(level, tag, format.get());
      } catch (Exception e) {
      }
    }
  }

  public static void w(String tag, JsonFormat format) {

    if (sForceClose)
    {
      return;
    }
    if (format != null) {
      try {
        ALog.json(Log.WARN, tag, format.build());
      } catch (Exception e) {
      }
    }
  }

  public static void w(String tag, JSONObject jo) {

    if (sForceClose)
    {
      return;
    }
    if (jo != null) {
      try {
        ALog.json(Log.WARN, tag, jo.toString());
      } catch (Exception e) {
      }
    }
  }

  public static void w(String tag, Bundle bundle) {

    if (sForceClose)
    {
      return;
    }
    ALog.bundle(Log.WARN, tag, bundle);
  }

  public static void w(String tag, BundleFormat bundle) {

    if (sForceClose)
    {
      return;
    }
    if (bundle != null) {
      ALog.bundle(Log.WARN, tag, bundle.get());
    }
  }

  public static JsonFormat json() {
    return new JsonFormat();
  }

  public static JsonFormat json(JSONObject jo) {
    return new JsonFormat(jo);
  }

  public static class JsonFormat {

    /**
     * Never null, because both constructors supply an object, so put and fill can write without
     * checks.
     */
    private final JSONObject js;

    public JsonFormat() {
      this.js = new JSONObject();
    }

    public JsonFormat(JSONObject js) {
      if (js != null) {
        this.js = js;
      } else {
        this.js = new JSONObject();
      }
    }

    public JsonFormat put(String key, Object value) {
      try {
        // JSONObject.put throws for a null key or a NaN or infinite number; these overloads
        // swallow that, leave the object unchanged and still return this for chaining.
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat put(String key, JSONObject jo) {
      try {
        js.put(key, jo);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat put(String key, JsonFormat jf) {
      if (jf != null) {
        try {
          // Stores the other builder's JSONObject itself, not a copy, so later puts on jf also
          // show up inside this object.
          js.put(key, jf.js);
        } catch (Exception e) {
        }
      }
      return this;
    }

    public JsonFormat put(String key, boolean value) {
      try {
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat put(String key, int value) {
      try {
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat put(String key, double value) {
      try {
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat put(String key, long value) {
      try {
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    public JsonFormat fill(JsonFormat format) {
      if (format != null) {
        this.fill(format.js);
      }
      return this;
    }

    /**
     * Copies each top-level key of object into this one, overwriting equal keys. Nested values are
     * shared, and if a copy throws, the keys already copied stay while the rest are skipped.
     */
    public JsonFormat fill(JSONObject object) {

      if (object != null) {
        try {
          final Iterator<String> keyIter = object.keys();
          while (keyIter.hasNext()) {
            final String key = keyIter.next();
            if (key != null)
              this.js.put(key, object.get(key));
          }
        } catch (Exception e) {
        }
      }

      return this;
    }

    public JsonFormat put(String key, String value) {
      try {
        js.put(key, value);
      } catch (Exception e) {
      }
      return this;
    }

    /**
     * Returns the compact JSON text, or null if toString throws.
     */
    public String build() {
      String ret = null;
      try {
        ret = js.toString();
      } catch (Exception e) {
      }
      return ret;
    }
  }

  public static BundleFormat bundle() {
    return new BundleFormat();
  }

  public static class BundleFormat {

    /**
     * Each put writes into this one Bundle and overwrites any earlier value under the same key;
     * get returns the live Bundle, so later puts still change it.
     */
    private Bundle bundle = new Bundle();

    public BundleFormat put(String key, int value) {
      this.bundle.putInt(key, value);
      return this;
    }

    public BundleFormat put(String key, long value) {
      this.bundle.putLong(key, value);
      return this;
    }

    public BundleFormat put(String key, double value) {
      this.bundle.putDouble(key, value);
      return this;
    }

    public BundleFormat put(String key, float value) {
      this.bundle.putFloat(key, value);
      return this;
    }

    public BundleFormat put(String key, String value) {
      this.bundle.putString(key, value);
      return this;
    }

    public BundleFormat put(String key, char value) {
      this.bundle.putChar(key, value);
      return this;
    }

    public BundleFormat put(String key, short value) {
      this.bundle.putShort(key, value);
      return this;
    }

    public BundleFormat put(String key, boolean value) {
      this.bundle.putBoolean(key, value);
      return this;
    }

    public BundleFormat put(String key, byte value) {
      this.bundle.putByte(key, value);
      return this;
    }

    public Bundle get() {
      return bundle;
    }
  }
}
