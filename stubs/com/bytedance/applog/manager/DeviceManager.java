/*
 * Stand-in for the analytics SDK's device state: the local ids (openudid, clientudid made once and
 * kept), the server ids (device_id, install_id, ssid) kept in SharedPreferences "applog_stats",
 * and the header built from the app, the device and those ids.
 */
package com.bytedance.applog.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.applog.InitConfig;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceManager {
    public static final String SP_NAME = "applog_stats";
    /** Not registered, ids loaded from storage, registered by the server in this run. */
    public static final int STATE_NONE = 0;
    public static final int STATE_LOCAL = 1;
    public static final int STATE_REGISTERED = 2;

    private final Context mContext;
    private final InitConfig mConfig;
    private final SharedPreferences mSp;
    private final JSONObject mHeader = new JSONObject();
    private volatile int mRegisterState;

    public DeviceManager(Context context, InitConfig config) {
        mContext = context;
        mConfig = config;
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (!config.getClearKeys().isEmpty()) {
            mSp.edit().remove("device_id").remove("install_id").remove("ssid").apply();
        }
        String openudid = mSp.getString("openudid", null);
        if (openudid == null) {
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            openudid = sb.toString();
            mSp.edit().putString("openudid", openudid).apply();
        }
        String clientudid = mSp.getString("clientudid", null);
        if (clientudid == null) {
            clientudid = UUID.randomUUID().toString();
            mSp.edit().putString("clientudid", clientudid).apply();
        }
        try {
            mHeader.put("aid", config.getAid());
            mHeader.put("channel", config.getChannel());
            mHeader.put("app_name", config.getAppName());
            PackageInfo pi = null;
            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            mHeader.put("package", context.getPackageName());
            mHeader.put("app_version", !TextUtils.isEmpty(config.getVersion()) ? config.getVersion()
                    : pi != null ? pi.versionName : null);
            mHeader.put("version_code", config.getVersionCode() != 0 ? config.getVersionCode()
                    : pi != null ? pi.versionCode : 0);
            mHeader.put("update_version_code", config.getUpdateVersionCode());
            mHeader.put("manifest_version_code", config.getManifestVersionCode());
            mHeader.put("app_version_minor", config.getVersionMinor());
            mHeader.put("release_build", config.getReleaseBuild());
            mHeader.put("tweaked_channel", config.getTweakedChannel());
            mHeader.put("os", "Android");
            mHeader.put("os_version", Build.VERSION.RELEASE);
            mHeader.put("os_api", Build.VERSION.SDK_INT);
            mHeader.put("device_model", Build.MODEL);
            mHeader.put("device_brand", Build.BRAND);
            mHeader.put("device_manufacturer", Build.MANUFACTURER);
            mHeader.put("language", config.getLanguage() != null ? config.getLanguage() : Locale.getDefault().getLanguage());
            mHeader.put("region", config.getRegion() != null ? config.getRegion() : Locale.getDefault().getCountry());
            mHeader.put("timezone", TimeZone.getDefault().getRawOffset() / 3_600_000);
            mHeader.put("openudid", openudid);
            mHeader.put("clientudid", clientudid);
            mHeader.put("google_aid", config.getGoogleAid());
            mHeader.put("aliyun_uuid", config.getAliyunUdid());
            mHeader.put("anonymous", config.isAnonymous());
            for (Map.Entry<String, Object> e : config.getCommonHeader().entrySet()) {
                mHeader.put(e.getKey(), e.getValue());
            }
            String did = mSp.getString("device_id", "");
            String iid = mSp.getString("install_id", "");
            mHeader.put("device_id", did);
            mHeader.put("install_id", iid);
            mHeader.put("ssid", mSp.getString("ssid", ""));
            mHeader.put("user_unique_id", mSp.getString("user_unique_id", ""));
            mRegisterState = checkId(did) && checkId(iid) ? STATE_LOCAL : STATE_NONE;
        } catch (Exception ignored) {
        }
    }

    /** A server id is valid when it is a positive number. */
    public static boolean checkId(String id) {
        if (TextUtils.isEmpty(id) || id.length() > 20) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return false;
            }
        }
        try {
            return Long.parseLong(id) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public InitConfig getConfig() {
        return mConfig;
    }

    public int getRegisterState() {
        return mRegisterState;
    }

    /** A copy of the header. */
    public JSONObject getHeader() {
        synchronized (mHeader) {
            try {
                return new JSONObject(mHeader.toString());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public String get(String key) {
        synchronized (mHeader) {
            return mHeader.optString(key, "");
        }
    }

    public Object opt(String key) {
        synchronized (mHeader) {
            return mHeader.opt(key);
        }
    }

    public void put(String key, Object value) {
        synchronized (mHeader) {
            try {
                mHeader.put(key, value);
            } catch (Exception ignored) {
            }
        }
    }

    public void setUserUniqueId(String id) {
        put("user_unique_id", id == null ? "" : id);
        mSp.edit().putString("user_unique_id", id == null ? "" : id).apply();
    }

    /** Takes a register answer; returns whether the ids changed. Invalid ids are refused. */
    public boolean saveRegister(String did, String iid, String ssid) {
        if (!checkId(did) || !checkId(iid)) {
            return false;
        }
        boolean changed = !did.equals(get("device_id")) || !iid.equals(get("install_id"));
        put("device_id", did);
        put("install_id", iid);
        put("ssid", ssid == null ? "" : ssid);
        mSp.edit().putString("device_id", did).putString("install_id", iid)
                .putString("ssid", ssid == null ? "" : ssid).apply();
        mRegisterState = STATE_REGISTERED;
        return changed;
    }
}
