/*
 * Connects the Flutter method channel "alog" to ALog. Each call carries "tag" and "message"
 * arguments, and the method name selects one ALog call. Recognised names log and then answer
 * success(null). Any other name answers notImplemented and logs nothing.
 */
package com.bytedance.android.alog;

import com.ss.android.agilelogger.ALog;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AlogPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "alog");
        channel.setMethodCallHandler(new AlogPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Both arguments are read before dispatch. A missing argument comes back from
        // MethodCall.argument as null and is passed to ALog as null.
        String tag = (String) call.argument("tag");
        String message = (String) call.argument("message");
        if ("alog_debug".equals(call.method)) {
            ALog.d(tag, message);
        } else if ("alog_info".equals(call.method)) {
            ALog.i(tag, message);
        } else if ("alog_warn".equals(call.method)) {
            ALog.w(tag, message);
        } else if ("alog_error".equals(call.method)) {
            ALog.e(tag, message);
        } else if ("alog_fatal".equals(call.method)) {
            // alog_fatal uses the same ALog.e call as alog_error, so the two names log
            // identically.
            ALog.e(tag, message);
        } else if ("alog_verbose".equals(call.method)) {
            ALog.v(tag, message);
        } else {
            result.notImplemented();
            // The early return keeps success from also being sent, because a Result may be
            // answered only once.
            return;
        }
        result.success(null);
    }
}
