/*
 * Exposes the device's WebView user agent to Flutter code through the "utils" method channel.
 * registerWith reads the string once at registration, and onMethodCall answers "getUA" from that
 * stored value and reports every other method as not implemented.
 */
package com.draberen.mall.utils

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.bytedance.lego.init.util.ProcessUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class UtilsPlugin : MethodChannel.MethodCallHandler {

    val METHOD_GET_UA = "getUA"
    var sUserAgent: String? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == METHOD_GET_UA) {
            result.success(sUserAgent)
        } else {
            result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {

            val plugin = UtilsPlugin()
            // setDataDirectorySuffix exists only from API 28 and must be called before any WebView
            // is created in the process. A non-main process therefore uses its process name as the
            // suffix before the WebView below is built, so it does not share the main process's
            // WebView data directory.
            if (Build.VERSION.SDK_INT >= 28) {
                val processName = ProcessUtil.getCurrentProcessName(registrar.activity() as Context)
                if (!ProcessUtil.isMainProcess(registrar.activity() as Context)) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
            var ua = WebView(registrar.activity() as Context).settings.userAgentString
            plugin.sUserAgent = ua
            val channel = MethodChannel(registrar.messenger(), "utils")
            channel.setMethodCallHandler(plugin)
        }
    }
}
