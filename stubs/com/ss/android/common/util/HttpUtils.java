/* Stand-in for the shared HTTP utility (com.ss.android.common.util.HttpUtils): the members callers use. */
package com.ss.android.common.util;

public final class HttpUtils {
    private HttpUtils() {
    }

    /** True for an http:// or https:// URL (scheme case ignored). */
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String s = url.trim().toLowerCase(java.util.Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }
}
