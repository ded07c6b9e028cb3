/*
 * Stand-in for AndFix's ExceptionLog (the hot-fix library needs a device runtime; this plain
 * stand-in lets the saveu code run): one hook that hears the library's log events.
 */
package com.alipay.euler.andfix;

import org.json.JSONObject;

public class ExceptionLog {

    public interface IAndFixLog {
        void sendAndFixLog(String eventName, JSONObject data);
    }

    private static volatile IAndFixLog sHook;

    public static void setHook(IAndFixLog hook) {
        sHook = hook;
    }

    /** Passes one event to the hook, if any. */
    public static void log(String eventName, JSONObject data) {
        IAndFixLog hook = sHook;
        if (hook != null) {
            hook.sendAndFixLog(eventName, data);
        }
    }
}
