/*
 * Holds static settings written by the setters and read by getHeader. getHeader fills a JSON
 * header with the app identity, build and locale facts, the device-made ids from
 * DeviceRegisterParameterFactory, the signature hash and the stored OAID. A set value wins over
 * the AppContext's for aid, channel and version. The registered controller gets the finished
 * header last and may add or replace keys.
 */
package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.ss.android.common.AppContext;
import com.ss.android.deviceregister.DeviceRegisterParameterFactory;
import com.ss.android.deviceregister.core.RegisterServiceController;
import com.ss.android.deviceregister.core.cache.IDeviceRegisterParameter;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/** Builds the header of the legacy register request from the app identity and the device. */
public class RegistrationHeaderHelper {
    private static volatile AppContext sAppContext;
    private static volatile int sAppId;
    private static volatile String sChannel;
    private static volatile String sSdkVersion;
    private static volatile String sOldDeviceId;
    private static volatile String sCustomVersion;
    private static volatile boolean sForbidPhoneDetail;
    private static volatile RegisterServiceController sController;

    public static void setAppContext(AppContext context) { sAppContext = context; }
    public static AppContext getAppContext() { return sAppContext; }
    public static void setAppId(int appId) { sAppId = appId; }
    public static void setChannel(String channel) { sChannel = channel; }
    public static void setSDKVersion(String version) { sSdkVersion = version; }
    public static void setOldDeviceId(String did) { sOldDeviceId = did; }
    public static void setCustomVersion(String v) { sCustomVersion = v; }
    public static void setForbidReportPhoneDetailInfo(boolean v) { sForbidPhoneDetail = v; }
    public static void setRegisterController(RegisterServiceController c) { sController = c; }

    /** MD5 (hex) of the app's first signing certificate, or "" when unknown. */
    @SuppressWarnings("deprecation")
    public static String getSigHash(Context context) {
        // Any failure, such as a missing package or digest, yields "" rather than an exception.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi.signatures;
            if (sigs == null || sigs.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; the 16 digest bytes become 32 lowercase hex
            // digits.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Fills the header; false when no app id is known (the request cannot be made). */
    public static boolean getHeader(Context context, JSONObject header) {
        try {
            // Each volatile field is read once, so the checks and the uses that follow see one
            // consistent value.
            AppContext app = sAppContext;
            // The set id comes first, then the AppContext's, else 0. For example, sAppId 0 with an
            // AppContext whose aid is 35 gives 35.
            int aid = sAppId != 0 ? sAppId : app != null ? app.getAid() : 0;
            if (aid == 0) {
                return false;
            }
            header.put("aid", aid);
            String channel = sChannel != null ? sChannel : app != null ? app.getChannel() : null;
            // org.json's put with a null value removes the key, so when no channel is known the
            // header simply lacks it.
            header.put("channel", channel);
            // Without an AppContext the app name and version fields are left out, yet the header
            // still counts as filled.
            if (app != null) {
                header.put("app_name", app.getAppName());
                header.put("app_version", sCustomVersion != null ? sCustomVersion : app.getVersion());
                header.put("version_code", app.getVersionCode());
                header.put("update_version_code", app.getUpdateVersionCode());
                header.put("manifest_version_code", app.getManifestVersionCode());
            }
            header.put("sdk_version", sSdkVersion);
            header.put("package", context.getPackageName());
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("os_api", Build.VERSION.SDK_INT);
            // When phone detail is forbidden, model and brand are left out.
            if (!sForbidPhoneDetail) {
                header.put("device_model", Build.MODEL);
                header.put("device_brand", Build.BRAND);
            }
            header.put("language", Locale.getDefault().getLanguage());
            // Turns the raw offset in milliseconds into whole hours, truncated. For example, +8h
            // (28,800,000 ms) gives 8 and +5:30 gives 5; daylight saving is not included.
            header.put("timezone", TimeZone.getDefault().getRawOffset() / 3_600_000);
            IDeviceRegisterParameter p = DeviceRegisterParameterFactory.getProvider(context);
            // May create and store these ids on first use.
            header.put("openudid", p.getOpenUdid());
            header.put("clientudid", p.getClientUdid());
            header.put("sig_hash", getSigHash(context));
            // An empty old id is left out.
            if (sOldDeviceId != null && !sOldDeviceId.isEmpty()) {
                header.put("old_device_id", sOldDeviceId);
            }
            String oaid = Oaid.instance(context).getOaidId();
            if (oaid != null) {
                header.put("oaid", oaid);
            }
            RegisterServiceController c = sController;
            if (c != null) {
                // Runs last, so the controller's keys override any set above.
                c.putCustomHeader(header);
            }
            return true;
        } catch (Exception e) {
            // A failure part way, for example a JSONException, returns false with the header
            // possibly half filled.
            return false;
        }
    }
}
