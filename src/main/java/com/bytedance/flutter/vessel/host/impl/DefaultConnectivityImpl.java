/*
 * Provides connectivity information to Flutter. The constructor registers a broadcast receiver on
 * the application context. Network-change broadcasts call checkConnectivity, which maps the active
 * network to wifi, mobile or none and stores its ordinal. setNetworkType posts a
 * "Connectivity.typeChanged" event only when that stored value changes. A static helper classifies
 * the mobile generation separately, using TelephonyManager and a reflective NR check. getWifiName
 * reads the current SSID.
 */
package com.bytedance.flutter.vessel.host.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bytedance.flutter.vessel.bridge.VesselBridgeManager;
import com.bytedance.flutter.vessel.host.api.device.IHostConnectivityService;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

public class DefaultConnectivityImpl implements IHostConnectivityService {
  /**
   * The ordinals are what Flutter receives: wifi 0, mobile 1, none 2. Reordering these constants
   * changes the values sent.
   */
  private enum ConnectivityResult {
    wifi,
    mobile,
    none
  }

  /**
   * A finer classification with explicit codes from -1 to 5. It is returned only by the static
   * getNetworkType(Context).
   */
  private enum NetworkType {
    UNKNOWN(-1),
    NONE(0),
    WIFI(1),
    MOBILE_2G(2),
    MOBILE_3G(3),
    MOBILE_4G(4),
    MOBILE_5G(5);
    final int nativeInt;

    NetworkType(int nativeInt) {
      this.nativeInt = nativeInt;
    }

    public int getValue() {
      return nativeInt;
    }
  }

  private final Context mContext;
  private final ConnectivityManager mConnectivityManager;
  private final WifiManager mWifiManager;
  private boolean mIsReceiverRegisted = false;
  /**
   * Starts at the none ordinal, 2. A first check that also finds no network therefore posts no
   * event, while a first check finding wifi posts type 0.
   */
  private int mNetworkType = ConnectivityResult.none.ordinal();

  public DefaultConnectivityImpl(Context context) {
    mContext = context;
    mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    registerReceiver(context);
  }

  @Override
  public int checkConnectivity() {
    ConnectivityResult type = ConnectivityResult.none;
    try {
      NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected()) {
        type = getNetworkType(networkInfo.getType());
      }
    } catch (Exception e) {
      // ignore
    }
    setNetworkType(type.ordinal());
    return type.ordinal();
  }

  /**
   * Maps ConnectivityManager network types to the three-way result. Wifi-like types collapse to
   * wifi, two mobile types to mobile, and every other type to none.
   */
  private static ConnectivityResult getNetworkType(int networkType) {
    switch (networkType) {
      case ConnectivityManager.TYPE_WIFI:
      case 6:  // ConnectivityManager.TYPE_WIMAX
      case 9:  // ConnectivityManager.TYPE_ETHERNET
        return ConnectivityResult.wifi;
      case ConnectivityManager.TYPE_MOBILE:
      case 4: // ConnectivityManager.TYPE_MOBILE_DUN
        // Mobile has different type (e.g. 4G, 3G, 2G)
        return ConnectivityResult.mobile;
    }
    return ConnectivityResult.none;
  }

  /**
   * Returns NONE for a missing or unavailable network and WIFI for wifi. Mobile is refined by the
   * radio type, and any other transport gives UNKNOWN. Any Throwable, including a missing system
   * service, yields NONE.
   */
  public static NetworkType getNetworkType(Context context) {
    try {
      final ConnectivityManager manager =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = manager.getActiveNetworkInfo();
      if ((networkInfo == null) || (!networkInfo.isAvailable())) {
        return NetworkType.NONE;
      }
      int type = networkInfo.getType();
      if (ConnectivityManager.TYPE_WIFI == type) {
        return NetworkType.WIFI;
      } else if (ConnectivityManager.TYPE_MOBILE == type) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkTypeValue = telephonyManager.getNetworkType();
        // Radio type codes are grouped into generations. Codes not listed fall to MOBILE_2G.
        switch (networkTypeValue) {
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_IDEN:
            return NetworkType.MOBILE_2G;
          case 3:
          case 5:
          case 6:
          case 8:
          case 9:
          case 10:
          case 12:
          case 14:
          case 15:
            return NetworkType.MOBILE_3G;
          case 13:
            // On P and later this code is upgraded to 5G when the reflective NR check succeeds.
            // Otherwise it stays 4G.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
              if (isNRConnected(telephonyManager)) {
                return NetworkType.MOBILE_5G;
              }
            }
            return NetworkType.MOBILE_4G;
          case 18:
          case 19:
            return NetworkType.MOBILE_4G;
          case 20:
            return NetworkType.MOBILE_5G;
          default:
            return NetworkType.MOBILE_2G;
        }
      } else {
        return NetworkType.UNKNOWN;
      }
    } catch (Throwable e) {
      return NetworkType.NONE;
    }
  }

  /**
   * Calls getServiceState on the TelephonyManager by reflection, then scans the result's declared
   * methods for getNrStatus or getNrState. The first match's int is compared with 3. It returns
   * false when no such method exists or when any reflective step throws.
   */
  private static boolean isNRConnected(TelephonyManager tm) {
    Object serviceState;
    try {
      Class<?> cls = Class.forName(tm.getClass().getName());
      Method method = cls.getDeclaredMethod("getServiceState");
      serviceState = method.invoke(tm);
      Method[] methods = Class.forName(serviceState.getClass().getName()).getDeclaredMethods();
      for (Method m : methods) {
        if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
          m.setAccessible(true);
          int status = (int) m.invoke(serviceState);
          return status == 3;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public String getWifiName() {
    // Returns null when there is no WifiManager, connection info or SSID. The "<unknown ssid>"
    // placeholder is replaced by a message that depends on whether the wifi network reports
    // connected. Any other name has every double quote removed, so "Home" in quotes becomes Home.
    WifiInfo wifiInfo = mWifiManager != null ? mWifiManager.getConnectionInfo() : null;
    String name = null;
    if (wifiInfo != null) {
      name = wifiInfo.getSSID();
      if (name != null) {
        if ("<unknown ssid>".equals(name)) {
          if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            name = "no permission.";
          } else {
            name = "wifi is not connected.";
          }
        } else {
          name = name.replaceAll("\"", "");
        }
      }
    }

    return name;
  }

  /**
   * An inner class, so it can call checkConnectivity on the owning instance. It reacts only to the
   * three actions in the registered filter.
   */
  class NetworkConnectChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ||
          WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) ||
          WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        int result = checkConnectivity();
        setNetworkType(result);
      }
    }
  }

  private void registerReceiver(Context context) {
    // The flag keeps a second call from adding another receiver. Registering on the application
    // context ties the receiver to the process rather than to an activity.
    if (mIsReceiverRegisted || context == null) {
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    context.getApplicationContext().registerReceiver(new NetworkConnectChangeReceiver(), filter);
    mIsReceiverRegisted = true;
  }

  /**
   * Posts only on change, with a payload like {"type": 1} when wifi switches to mobile.
   */
  private void setNetworkType(int networkType) {
    if (mNetworkType != networkType) {
      mNetworkType = networkType;
      JsonObject networkTypeJson = new JsonObject();
      networkTypeJson.addProperty("type", networkType);
      VesselBridgeManager.postEventToFlutter(null, "Connectivity.typeChanged", networkTypeJson);
    }
  }
}
