/*
 * Static logging facade that is off until openLog(true) is called. Each call prefixes the tag with
 * "Vessel." and hands the text to a pluggable ILog, an AndroidLog at first. setImpl(null) silences
 * output without disabling it. Messages are passed through String.format only when arguments are
 * given.
 */
package com.bytedance.flutter.vessel.utils.log;

import android.util.Log;

public class VesselLog {
    private static final String TAG_PRE = "Vessel.";
    private static ILog impl = new AndroidLog();
    private static boolean enabled = false;


    public static void setImpl(ILog iLog) {
        impl = iLog;
    }

    public static void openLog(boolean enable) {
        enabled = enable;
    }


    public static void d(String tag, String msg, Object... args) {
        if (enabled && impl != null) {
            impl.d(TAG_PRE + tag, format(msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (enabled && impl != null) {
            impl.i(TAG_PRE + tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (enabled && impl != null) {
            impl.w(TAG_PRE + tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (enabled && impl != null) {
            impl.e(TAG_PRE + tag, format(msg, args));
        }
    }

    /**
     * A call like e(tag, msg, ex) resolves to this overload, so the exception goes to the
     * throwable-taking ILog method.
     */
    public static void e(String tag, String msg, Throwable e, Object... args) {
        if (enabled && impl != null) {
            impl.e(TAG_PRE + tag, format(msg, args), e);
        }
    }

    private static String format(String msg, Object[] args){
        // With no arguments the message is used raw, so "100%" is safe. With arguments, a
        // mismatched format specifier makes String.format throw.
        if(args == null || args.length == 0){
            return msg;
        }
        return String.format(msg, args);
    }

    /**
     * Drops any message whose tag or text is null; the throwable variant also drops it when the
     * exception is null rather than logging it without one.
     */
    public static class AndroidLog implements ILog {

        @Override
        public void d(String tag, String msg) {
            if (tag != null && msg != null) {
                Log.d(tag, msg);
            }
        }

        @Override
        public void i(String tag, String msg) {
            if (tag != null && msg != null) {
                Log.i(tag, msg);
            }
        }

        @Override
        public void w(String tag, String msg) {
            if (tag != null && msg != null) {
                Log.w(tag, msg);
            }
        }

        @Override
        public void e(String tag, String msg) {
            if (tag != null && msg != null) {
                Log.e(tag, msg);
            }
        }

        @Override
        public void e(String tag, String msg, Throwable e) {
            if (tag != null && msg != null && e != null) {
                Log.e(tag, msg, e);
            }
        }
    }
}
