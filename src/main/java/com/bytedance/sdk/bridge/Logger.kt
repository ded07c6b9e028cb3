/*
 * Debug-only logging for the bridge, written to logcat under the tag "bridge" with the class name
 * before the message.
 */
package com.bytedance.sdk.bridge

import android.util.Log

object Logger {
    fun d(className: String, message: String) {
        // The config is fetched on every call, so changing debug mode takes effect at once.
        val config = BridgeManager.getBridgeConfig()
        // A missing config counts as not debug, so nothing is logged.
        if (config?.isDebug() == true) {
            Log.d("bridge", "$className - $message")
        }
    }

    fun w(className: String, message: String) {
        val config = BridgeManager.getBridgeConfig()
        if (config?.isDebug() == true) {
            Log.w("bridge", "$className - $message")
        }
    }

    fun e(className: String, message: String) {
        val config = BridgeManager.getBridgeConfig()
        if (config?.isDebug() == true) {
            Log.e("bridge", "$className - $message")
        }
    }
}
