/*
 * Hook for intercepting log calls; an implementation stays disabled unless it overrides enable.
 */
package com.bytedance.tlog.interceptor

interface ILogInterceptor {
    fun enable(): Boolean = false
    fun onLogCall(level: Int, tag: String, msg: String?, obj: Any?)
}
