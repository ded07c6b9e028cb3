/*
 * Static settings store read when AppLogWrapper.init hands its values to the SDK. Each value is a
 * volatile field with a setter. The common headers are a map guarded by its own lock, so puts and
 * copies from different threads do not interleave.
 */
package com.ss.android.deviceregister.base;

import com.ss.android.common.AppContext;

import java.util.HashMap;
import java.util.Map;

/** Header settings handed to the new analytics SDK by AppLogWrapper.init. */
public class RegistrationHeaderHelperWrapper {
    private static volatile AppContext sAppContext;
    private static volatile int sAppId;
    private static volatile String sCustomVersion;
    private static volatile String sReleaseBuild;
    private static volatile String sChannel;
    private static volatile boolean sNotRequestSender;
    private static final Map<String, Object> sCommonHeaders = new HashMap<>();

    public static void setAppContext(AppContext context) {
        sAppContext = context;
    }

    /** The id set here, else the AppContext's, else 0. */
    public static int getAppId() {
        // 0 means unset here, so an explicit aid of 0 cannot be stored.
        if (sAppId != 0) {
            return sAppId;
        }
        AppContext c = sAppContext;
        return c != null ? c.getAid() : 0;
    }

    public static void setAppId(int appId) { sAppId = appId; }
    public static String getCustomVersion() { return sCustomVersion; }
    public static void setCustomVersion(String v) { sCustomVersion = v; }
    public static String getReleaseBuild() { return sReleaseBuild; }
    public static void setReleaseBuild(String v) { sReleaseBuild = v; }
    public static String getChannel() { return sChannel; }
    public static void setChannel(String v) { sChannel = v; }
    public static boolean getIsNotRequestSender() { return sNotRequestSender; }
    public static void setIsNotRequestSender(boolean v) { sNotRequestSender = v; }

    public static Map<String, Object> getCommonHeaders() {
        synchronized (sCommonHeaders) {
            // Returns a copy, so callers may iterate or change it while other threads put new
            // entries.
            return new HashMap<>(sCommonHeaders);
        }
    }

    public static void putCommonHeader(String key, Object value) {
        synchronized (sCommonHeaders) {
            // A later put with the same key replaces the earlier value; HashMap accepts null keys
            // and values.
            sCommonHeaders.put(key, value);
        }
    }
}
