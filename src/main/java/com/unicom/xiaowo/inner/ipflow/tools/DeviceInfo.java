package com.unicom.xiaowo.inner.ipflow.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unicom.xiaowo.codec.CharsetConstants;
import com.unicom.xiaowo.codec.binary.HexEncoder;
import com.unicom.xiaowo.digest.DigestUtil;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Facts about the device and the SIM, and the digests of the flow protocol. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The request signature digest: hex SHA-512. */
    public static String hash(String text) {
        return DigestUtil.hexDigest(text);
    }

    public static String md5(String text) {
        try {
            return HexEncoder.encode(MessageDigest.getInstance("MD5").digest(text.getBytes(CharsetConstants.DEFAULT_CHARSET)));
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The device id, or null when it cannot be read (no permission, no phone). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SIM's subscriber id, or "" when it cannot be read. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** The subscriber id on systems before 5.0 (same source, no per-subscription lookup). */
    public static String getImsiLegacy(Context context) {
        return getImsi(context);
    }

    /** China Unicom: mobile country code 460 with network code 01, 06 or 09. */
    public static boolean isUnicomImsi(String imsi) {
        return imsi != null && (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009"));
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "WIFI", "3/4G" (mobile data) or "NONE". */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "3/4G";
        } catch (Exception e) {
            return "NONE";
        }
    }

    public static String getRequestTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
