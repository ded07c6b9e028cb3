/*
 * Finds and caches the name of the running process so that callers can tell the app's main process
 * from secondary ones. The first lookup matches the current pid against the activity manager's
 * running-process list. If that fails, it reads /proc/<pid>/cmdline instead. The result is kept in
 * a shared field and returned on later calls.
 */
package com.bytedance.lego.init.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

object ProcessUtil {

    /**
     * Cache shared by all calls; a null or empty value counts as unset and triggers a fresh
     * lookup.
     */
    private var sCurrentProcessName: String? = null

    /**
     * Returns true if the current process is the main process of the application.
     * The process name is taken from [getCurrentProcessName].
     * @param context can be any context
     */
    fun isMainProcess(context: Context): Boolean {
        val process = getCurrentProcessName(context)
        // A colon marks a secondary process, so a name such as "com.app:push" returns false before
        // the package comparison.
        if (process != null && process.contains(":")) {
            return false
        }
        return process != null && process == context.packageName
    }

    fun getCurrentProcessName(context: Context): String {
        if (!sCurrentProcessName.isNullOrEmpty()) {
            return sCurrentProcessName!!
        }
        try {
            val pid = Process.myPid()
            val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in mActivityManager.runningAppProcesses) {
                if (appProcess.pid == pid) {
                    InitLogger.d(msg = "processName = ${appProcess.processName}")
                    sCurrentProcessName = appProcess.processName
                    return sCurrentProcessName ?: "nonmain"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when no running entry matches the pid or when the activity-manager lookup
        // throws.
        sCurrentProcessName = getCurProcessNameFromProc()
        return sCurrentProcessName ?: "nonmain"
    }

    private fun getCurProcessNameFromProc(): String? {
        var cmdLineReader: BufferedReader? = null
        try {
            cmdLineReader = BufferedReader(InputStreamReader(FileInputStream("/proc/" + Process.myPid() + "/cmdline"), "iso-8859-1"))
            var c: Int = cmdLineReader.read()
            val processName = StringBuilder()
            // The cmdline file uses NUL bytes to separate its fields, so reading stops at the
            // first zero byte, or at end of stream (-1). This keeps only the process name and
            // drops any arguments.
            while (c > 0) {
                processName.append(c.toChar())
                c = cmdLineReader.read()
            }
            InitLogger.d(msg = "processName = $processName")
            return processName.toString()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                cmdLineReader?.close()
            } catch (excetion: Exception) {
                excetion.printStackTrace()
            }
        }
        return null
    }
}
