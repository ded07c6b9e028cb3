/*
 * Builds a JSON header describing the app and device once, when the singleton is first created,
 * and sends start-crash records to a collection endpoint with that header. getInstance creates the
 * instance on its first call with the given Context, and the constructor fills mHeader through
 * initHeaderInfos, which ends by calling initDeviceIdAndVersionInfo. uploadStartCrashInfo wraps
 * each record in a payload with a one-element data array and refreshes device_id in the shared
 * header. It then posts the payload with the GZIP compression type. Each header lookup runs inside
 * its own try block, so a failing lookup only leaves its keys out.
 */
package com.bytedance.article.common.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.common.utility.StringUtils;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.NetworkUtils;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//上传启动crash信息
public class StartCrashUpload {
    private static final String SP_OPENUDID             = "snssdk_openudid";
    private static final int DENSITY_XHIGH              = 320;
    private static final String SDCARD_OPENUDID_FNAME   = "openudid.dat";
    private static final String SDCARD_CLIENTUDID_FNAME = "clientudid.dat";
    public static final  String KEY_USER_ID             = "user_id";
    public static final  String KEY_OPENUDID            = "openudid";
    public static final  String KEY_CLIENTUDID          = "clientudid";
    public static final  String KEY_AID                 = "aid";
    public static final  String SP_APPLOG_STATS         = "applog_stats";
    static final         String KEY_APPKEY              = "appkey";
    static final         String KEY_OS                  = "os";
    static final         String KEY_OS_API              = "os_api";
    static final         String KEY_OS_VERSION          = "os_version";
    static final         String KEY_SDK_VERSION         = "sdk_version";
    static final         String KEY_PACKAGE             = "package";
    static final         String KEY_DISPLAY_NAME        = "display_name";
    static final         String KEY_CHANNEL             = "channel";
    static final         String KEY_DEVICE_MODEL        = "device_model";
    static final         String KEY_DEVICE_BRAND        = "device_brand";
    static final         String KEY_DEVICE_MANUFACTURER = "device_manufacturer";
    static final         String KEY_DISPLAY_DENSITY     = "display_density";
    static final         String KEY_RESOLUTION          = "resolution";
    static final         String KEY_CARRIER             = "carrier";
    static final         String KEY_MCC_MNC             = "mcc_mnc";
    static final         String KEY_ROM                 = "rom";
    static final         String KEY_MC                  = "mc";
    static final         String KEY_TIMEZONE            = "timezone";
    static final         String KEY_ACCESS              = "access";
    static final         String KEY_USER_AGENT          = "user_agent";
    static final         String KEY_UDID                = "udid";
    static final         String KEY_LANGUAGE            = "language";
    static final         String KEY_MANIFEST_VERSION_CODE = "manifest_version_code";

    static final int    MAX_LENGTH             = 2 * 1024 * 1024;//最大上传2M
    static String       sRomInfo               = null;
    static String       sChannel               = null;
    static String       mVersionName           = "";
    static String       sCustomVersion         = null;
    static int          mVersionCode           = 1;
    static int          sAid                   = 0;
    static String       sReleaseBuild          = null;
    static final         String KEY_RELEASE_BUILD       = "release_build";
    static final         String KEY_UPDATE_VERSION_CODE = "update_version_code";
    private static final int    MAX_UDID_LENGTH         = 128;
    private static final int    MIN_UDID_LENGTH         = 13;
    static final         String KEY_VERSION_CODE      = "version_code";

    static final         String KEY_APP_VERSION       = "app_version";
    private static StartCrashUpload sIns = null;

    private JSONObject              mHeader;
    private static Context          mContext;
    private static IMonitorHeaderInfo iMonitorHeaderInfo;
    static final String UPLOAD_URL = "http://collect.example/monitor/collect/";

    /**
     * Only the Context from the first call is used; later calls return the existing instance and
     * ignore their argument, so the header reflects the state at first creation.
     */
    public static StartCrashUpload getInstance(Context context) {
        if (sIns == null) {
            sIns = new StartCrashUpload(context);
        }
        return sIns;
    }


    private StartCrashUpload(Context context) {
        // The Context is stored before initHeaderInfos runs because every header lookup reads it.
        mContext = context;
        mHeader = new JSONObject();
        initHeaderInfos(mHeader);
    }


    /**
     * Null or empty records are dropped without sending anything.
     */
    public void uploadStartCrashInfo(JSONObject jsonObj) {
        if (jsonObj == null || jsonObj.length() <= 0) {
            return;
        }
        try {
            JSONObject monitorData = new JSONObject();
            // These keys are written into the caller's own object, so it is changed in place and
            // any existing log_type or timestamp key is overwritten.
            jsonObj.put("log_type", "start_crash_log");
            jsonObj.put("timestamp", System.currentTimeMillis());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObj);
            monitorData.put("data", jsonArray);
            // 强制更新一下device_id
            if (!StringUtils.isEmpty(AppLog.getServerDeviceId())){
                // The device id is added at upload time rather than in the constructor, since the
                // server id may still be empty when the header is built; once set, it stays in
                // mHeader and is replaced by later non-empty values.
                mHeader.put("device_id", AppLog.getServerDeviceId());
            }
            monitorData.put("header", mHeader);
            // The URL first gets the common query parameters appended; the body is the payload's
            // JSON text as bytes in the platform default charset, sent with a JSON content type.
            // Any exception or error thrown while building or posting is caught and dropped, so
            // the caller never sees it.
            NetworkUtils.executePost(StartCrashUpload.MAX_LENGTH, NetworkUtils.addCommonParams(UPLOAD_URL, true), monitorData.toString()
                    .getBytes(), com.bytedance.common.utility.NetworkUtils.CompressType.GZIP, "application/json; charset=utf-8");
        } catch (Throwable e) {
        }
    }

    /**
     * Fills the header in independent stages, so that an exception in one stage, such as a missing
     * metadata bundle, skips only that stage's keys.
     */
    private void initHeaderInfos(JSONObject jsonObject) {

        PackageInfo packageInfo = null;
        try {
            String packageName = mContext.getPackageName();
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // If the manifest has no metadata bundle, metaData is null, and the resulting
            // exception also skips package and display_name, which come later in this block.
            String appKey = appInfo.metaData.getString("UMENG_APPKEY");
            jsonObject.put("appkey", appKey);
            jsonObject.put("package", mContext.getPackageName());
            packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo.applicationInfo != null) {
                int labelRes = packageInfo.applicationInfo.labelRes;
                // A labelRes of 0 means there is no label resource, so display_name is left out.
                if (labelRes > 0) {
                    String label = mContext.getString(labelRes);
                    jsonObject.put("display_name", label);
                }
            }
        } catch (Exception e) {

        }

        String abFilerList[] = new String[]{"channel", "appkey", "package", "app_version"};
        try {
            jsonObject.put("aid", 13);
            jsonObject.put("sdk_version", 1);
            jsonObject.put("os", "Android");
            jsonObject.put("os_version", android.os.Build.VERSION.RELEASE);
            jsonObject.put("os_api", android.os.Build.VERSION.SDK_INT);
            jsonObject.put("device_model", android.os.Build.MODEL);
            jsonObject.put("device_brand", android.os.Build.BRAND);
            jsonObject.put("device_manufacturer", android.os.Build.MANUFACTURER);
        } catch (Exception e) {
        }

        try {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

            String displayDensity = null;
            // Only the four listed densities keep their own name; every other value, e.g. 480 or
            // 213, is reported as mdpi.
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_XHIGH:
                    displayDensity = "xhdpi";
                    break;

                case DisplayMetrics.DENSITY_HIGH:
                    displayDensity = "hdpi";
                    break;

                case DisplayMetrics.DENSITY_MEDIUM:
                    displayDensity = "mdpi";
                    break;

                case DisplayMetrics.DENSITY_LOW:
                    displayDensity = "ldpi";
                    break;

                default:
                    displayDensity = "mdpi";
                    break;
            }
            jsonObject.put("display_density", displayDensity);
            // Height comes first, so a portrait screen 1080 wide and 1920 tall gives 1920x1080.
            jsonObject.put("resolution", dm.heightPixels + "x" + dm.widthPixels);
            } catch (Exception e) {
        }

        try {
            Locale locale = mContext.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            if (!TextUtils.isEmpty(language)) {
                jsonObject.put("language", language);
            }

            String mc = com.bytedance.common.utility.NetworkUtils.getMacAddress(mContext);
            if (!TextUtils.isEmpty(mc)) {
                jsonObject.put("mc", mc);
            }
            // The raw offset in milliseconds divided by 3,600,000 truncates toward zero, so
            // UTC+5:30 gives 5 and UTC-3:30 gives -3. Daylight saving is not included, and the
            // result is clamped to -12..12, so UTC+13 becomes 12.
            int timezone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
            if (timezone < -12) {
                timezone = -12;
            }
            if (timezone > 12) {
                timezone = 12;
            }
            jsonObject.put("timezone", timezone);
            String access = com.bytedance.common.utility.NetworkUtils.getNetworkAccessType(mContext);
            if (access != null) {
                jsonObject.put("access", access);
            }
        } catch (Exception e) {

        }

        try {
            // The user agent is read from the applog_stats preferences file and is added only when
            // something else has already stored a non-empty value there.
            SharedPreferences sp = mContext.getSharedPreferences(SP_APPLOG_STATS, Context.MODE_PRIVATE);
            String userAgent = sp.getString(KEY_USER_AGENT, null);
            if (!TextUtils.isEmpty(userAgent)) {
                jsonObject.put("user_agent", userAgent);
            }
        } catch (Exception e) {
        }
        // Runs last, after all other header fields, and writes the version keys into the same
        // object.
        initDeviceIdAndVersionInfo(jsonObject);
    }

    /**
     * Reads version values from manifest metadata keys through readKey, and the manifest
     * versionCode from PackageInfo; each key is added only if its lookup succeeds.
     */
    private void initDeviceIdAndVersionInfo(JSONObject jsonObject) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String mVersionName = getString(mContext.getApplicationContext(), "SS_VERSION_NAME");
            jsonObject.put(KEY_APP_VERSION, mVersionName);
        } catch (Exception e1) {
        }
        try {
            // getInt unboxes the metadata value, so a missing key (null) or a non-integer value
            // throws inside this try and the key is simply omitted; the same holds for
            // update_version_code below.
            int mVersionCode = getInt(mContext.getApplicationContext(), "SS_VERSION_CODE");
            jsonObject.put(KEY_VERSION_CODE, mVersionCode);
        } catch (Exception e1) {
        }
        try {
            int updateVersionCode = getInt(mContext.getApplicationContext(), "UPDATE_VERSION_CODE");
            jsonObject.put(KEY_UPDATE_VERSION_CODE, updateVersionCode);
        } catch (Exception e1) {
        }

        if (packageInfo != null) {
            try {
                // Writes to mHeader rather than the parameter; both are the same object when this
                // is called from the constructor.
                mHeader.put(StartCrashUpload.KEY_MANIFEST_VERSION_CODE, packageInfo.versionCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getString(Context context, String key) {
        return (String) readKey(context, key);
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getInt(Context context, String key) {
        return (Integer) readKey(context, key);
    }

    /**
     * Returns the raw metadata value for key, or null when the context is null, when the metadata
     * bundle is missing (the resulting exception is caught) or when the key is absent.
     */
    private Object readKey(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(key);
            return value;
        } catch (Exception e) {
            return null;
        }
    }
}
