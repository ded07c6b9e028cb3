/*
 * Sends scheduler messages to Android's Log, tagged LegoInit unless a tag is given.
 */
package com.bytedance.lego.init.util

import android.util.Log

/**
 * The scheduler's log.
 */
object InitLogger {
    fun d(tag: String = "LegoInit", msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String = "LegoInit", msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
