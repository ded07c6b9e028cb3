package com.bytedance.android.alog;

import com.ss.android.agilelogger.ALog;

import io.flutter.plugin.a.j;
import io.flutter.plugin.a.k;
import io.flutter.plugin.a.m;

/**
 * Maps each supported method name to one ALog level call, using the call's tag and message values.
 */
public class AlogPlugin implements k.c_2 {
    /**
     * Plugin registration.
     */
    public static void registerWith(m.c_2 registrar) {
        final k channel = new k(registrar.d(), "alog");
        channel.setMethodCallHandler(new AlogPlugin());
    }

    @Override
    public void onMethodCall(j call, k.d_2 result) {
        String tag = (String) call.a("tag");
        String message = (String) call.a("message");
        if ("alog_debug".equals(call.a)) {
            ALog.d(tag, message);
        } else if ("alog_info".equals(call.a)) {
            ALog.i(tag, message);
        } else if ("alog_warn".equals(call.a)) {
            ALog.w(tag, message);
        } else if ("alog_error".equals(call.a)) {
            ALog.e(tag, message);
        } else if ("alog_fatal".equals(call.a)) {
            // alog_fatal goes through the same ALog.e call as alog_error.
            ALog.e(tag, message);
        } else if ("alog_verbose".equals(call.a)) {
            ALog.v(tag, message);
        } else {
            // Any other method name is answered with notImplemented.
            result.notImplemented();
            return;
        }
        result.success(null);
    }
}
