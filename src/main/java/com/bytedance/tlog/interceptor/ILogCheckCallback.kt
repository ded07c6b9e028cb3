/*
 * Contract for a log-statistics checker. shouldNotifyLogStatResult gates reporting, beforeNotify
 * and afterNotify are optional hooks, and each onGet method receives one kind of result, mostly as
 * lists of string-int-int triples.
 */
package com.bytedance.tlog.interceptor

interface ILogCheckCallback {

    fun shouldNotifyLogStatResult(): Boolean

    fun beforeNotify() {}

    fun onGetCurrentLogSpeed(
        avgSpeed: Pair<Float, Int>,
        currentSpeed: Int,
        peakSpeed: Int,
        statResult: List<Triple<String, Int, Int>>
    )

    fun onGetLogLevelStatResult(statResult: Map<Int, Int>)

    fun onGetKeyLevelHfLogTag(statResult: List<Triple<String, Int, Int>>)

    fun onGetHfLogTag(statResult: List<Triple<String, Int, Int>>)

    fun onGetHfLogStmt(statResult: List<Triple<String, Int, Int>>)

    fun onGetLargeSizeLogStmt(statResult: List<Triple<String, Int, Int>>)

    fun afterNotify() {}
}
