/*
 * Turns a throwable into its printed stack trace text in memory through a StringWriter, and
 * returns an empty string for null.
 */
package com.bytedance.flutter.dynamicart.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /** The stack trace as text, or "" for null. */
    public static String getThrowableStack(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
