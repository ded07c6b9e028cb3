/*
 * Context and Application helpers for reading the debuggable flag and looking up resource ids.
 */
package com.bytedance.mpaas.utils

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

fun Context.isDebug(): Boolean {
    return try {
        applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    } catch (e: Exception) {
        false
    }
}

fun Application.getIdentifier(name: String, defType: String): Int {
    // Searches only this app's package and returns 0 when nothing matches.
    return resources.getIdentifier(name, defType, packageName)
}
