/*
 * Supplies TTNet with the app context, a persistent key-value store, event reporting and fixed
 * host configuration. The context comes from the static LaunchApplication.sApplication, and the
 * store is a Keva-backed SharedPreferences named "tt_net_sp". That store is opened once in the
 * constructor and shared by the provider read and write methods. mobOnEvent forwards events to the
 * tracker service looked up through ServiceManager. executeGet fetches a URL with plain
 * HttpURLConnection. Most other callbacks are empty or return constant false, null or zero.
 */
package com.bytedance.mpaas.ttnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.webkit.URLUtil;

import com.bytedance.mpaas.app.LaunchApplication;
import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.mpaas.keva.KevaSharedPreferences;
import com.bytedance.mpaas.log.ByteLog;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.ttnet.ITTNetDepend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTNetDependent implements ITTNetDepend {

  public static final String TAG = "TTNetDependService";
  private static final String TTNET_SP_NAME = "tt_net_sp";
  /**
   * Assigned once in the constructor and used by getProviderString, getProviderInt and
   * saveMapToProvider.
   */
  private SharedPreferences mKevaSharedPreferences = null;

  public TTNetDependent() {
    // Construct only after LaunchApplication.sApplication is assigned, because the store is opened
    // with that context.
    mKevaSharedPreferences = new KevaSharedPreferences(getContext(), TTNET_SP_NAME, 1);
  }

  @Override
  public Context getContext() {
    return LaunchApplication.sApplication;
  }

  @Override
  public void onNetConfigUpdate(JSONObject jsonObject, boolean b) {

  }

  @Override
  public boolean isCronetPluginInstalled() {
    return false;
  }

  @Override
  public void onColdStartFinish() {

  }

  @Override
  public boolean isPrivateApiAccessEnabled() {
    return false;
  }

  @Override
  public void mobOnEvent(Context context, String eventName, String label, JSONObject extraJson) {
    // The service is looked up on each event; when none is registered, the event is dropped with
    // only a warning.
    IBdtrackerService iBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
    if (iBdtrackerService != null) {
      JSONObject eventJo = new JSONObject();
      try {
        // A null label or extraJson leaves that key out, since JSONObject.put with a null value
        // removes the mapping.
        eventJo.put("labelName", label);
        eventJo.put("extraJson", extraJson);
        iBdtrackerService.onEventV3(eventName, eventJo);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      ByteLog.w(TAG, "IBdtrackerService not found");
    }
  }

  @Override
  public void onAppConfigUpdated(Context context,
          JSONObject jsonObject) {

  }

  @Override
  public Address getLocationAdress(Context context) {
    return null;
  }

  @Override
  public String executeGet(int i, String url) throws Exception {
    // Building the URL comes first, so a malformed string throws MalformedURLException to the
    // caller instead of returning null.
    URL url1 = new URL(url);
    if (URLUtil.isNetworkUrl(url)) {
      HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
      try {
        urlConnection.connect();
        // Any status other than exactly 200, including other 2xx codes, yields null.
        if (urlConnection.getResponseCode() == 200) {
          InputStream in = new BufferedInputStream(urlConnection.getInputStream());
          try {
            ByteArrayOutputStream sr = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) >= 0) {
              sr.write(buffer, 0, count);
            }
            // Bytes are decoded with the platform default charset.
            return sr.toString();
          } finally {
            // Closing the stream here runs before the outer disconnect, on both success and
            // exception.
            in.close();
          }
        }
      } finally {
        urlConnection.disconnect();
      }
    }
    return null;
  }

  @Override
  public int checkHttpRequestException(Throwable ex, String[] remoteIpPointer) {
    return 0;
  }

  @Override
  public void monitorLogSend(String serviceName, JSONObject jsonObject) {

  }

  @Override
  public String getProviderString(Context context, String key, String defaultVal) {
    return this.mKevaSharedPreferences.getString(key, defaultVal);
  }

  @Override
  public int getProviderInt(Context context, String key, int defaultVal) {
    return this.mKevaSharedPreferences.getInt(key, defaultVal);
  }

  @Override
  public void saveMapToProvider(Context context, Map<String, ?> map) {
    // Any Throwable aborts the batch silently; for example, a non-String key fails its cast before
    // commit, so none of the entries are saved.
    try {
      SharedPreferences.Editor editor = this.mKevaSharedPreferences.edit();
      if (map != null) {
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          // Only Integer, Long, Float, Boolean and String values are stored; others are skipped.
          // For example, {"a":1, "b":2.5} writes only "a", because 2.5 boxes to Double.
          Object value = entry.getValue();
          if (value instanceof Integer) {
            editor.putInt((String) entry.getKey(), ((Integer) value).intValue());
          } else if (value instanceof Long) {
            editor.putLong((String) entry.getKey(), ((Long) value).longValue());
          } else if (value instanceof Float) {
            editor.putFloat((String) entry.getKey(), ((Float) value).floatValue());
          } else if (value instanceof Boolean) {
            editor.putBoolean((String) entry.getKey(), ((Boolean) value).booleanValue());
          } else if (value instanceof String) {
            editor.putString((String) entry.getKey(), (String) value);
          }
        }

        // Commit runs once, after all entries, and its result is ignored; a null map skips it, but
        // an empty map still commits.
        editor.commit();
      }
    } catch (Throwable ignored) {
      ;
    }
  }

  @Override
  public String[] getConfigServers() {
    return new String[]{"dm.toutiao.com", "dm.bytedance.com", "dm.pstatp.com"};
  }

  @Override
  public String getHostSuffix() {
    return ".snssdk.com";
  }

  @Override
  public String getApiIHostPrefix() {
    return "ib";
  }

  @Override
  public String getCdnHostSuffix() {
    return ".pstatp.com";
  }

  @Override
  public Map<String, String> getHostReverseMap() {
    // A LinkedHashMap keeps these six hosts in the order listed. Each key is a prefix plus
    // ".snssdk.com" and maps back to that prefix, e.g. "ib" from getApiIHostPrefix plus
    // getHostSuffix gives "ib.snssdk.com".
    Map<String, String> hostReversedMap = new LinkedHashMap<>();
    hostReversedMap.put("ib.snssdk.com", "ib");
    hostReversedMap.put("security.snssdk.com", "security");
    hostReversedMap.put("isub.snssdk.com", "isub");
    hostReversedMap.put("ichannel.snssdk.com", "ichannel");
    hostReversedMap.put("log.snssdk.com", "log");
    hostReversedMap.put("mon.snssdk.com", "mon");
    // A new map is built on each call, so a caller's edits do not carry over to later calls.
    return hostReversedMap;
  }

  @Override
  public String getShareCookieMainDomain() {
    return ".snssdk.com";
  }


}
