/* Stand-in for the analytics SDK's helpers. */
package com.bytedance.applog.util;

public class Utils {
    /** A udid is valid when it has at least 13 characters and is not one repeated character. */
    public static boolean isValidUDID(String udid) {
        if (udid == null || udid.length() < 13 || udid.length() > 128) {
            return false;
        }
        for (int i = 1; i < udid.length(); i++) {
            if (udid.charAt(i) != udid.charAt(0)) {
                return true;
            }
        }
        return false;
    }
}
