/*
 * Passes intercepted log calls to LogChecker while LogChecker.checkSwitch is on, accepting no
 * object or a Throwable.
 */
package com.bytedance.tlog.interceptor

import com.bytedance.article.common.monitor.TLog
import com.ss.android.agilelogger.utils.StackTraceUtils

object LogCheckerInterceptor : ILogInterceptor {

    var TAG = "TLog:LogCheckerInterceptor"
        private set

    override fun enable(): Boolean {
        return LogChecker.checkSwitch
    }

    override fun onLogCall(level: Int, tag: String, msg: String?, obj: Any?) {
        if (obj == null) {
            LogChecker.checkLog(level, tag, msg ?: "")
        } else if (obj is Throwable) {
            // A Throwable with no message is checked using its stack trace text.
            LogChecker.checkLog(level, tag, msg ?: "${StackTraceUtils.getStackTraceString(obj)}")
        } else {
            // Other attached object types are not checked, only warned about.
            TLog.w(TAG, "[onLogCall] can not handle this type : ${obj.javaClass.simpleName}")
        }
    }
}
