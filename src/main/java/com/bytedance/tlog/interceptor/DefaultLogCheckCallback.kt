/*
 * Decides when accumulated log statistics should be reported, and sends each kind of result to
 * TLog output, with some also sent to TLogMonitor. A call counter and the last report time
 * together gate reporting. beforeNotify clears the counter and afterNotify restamps the time, so
 * both thresholds start over after every notification cycle.
 */
package com.bytedance.tlog.interceptor

import com.bytedance.article.common.monitor.TLog
import com.bytedance.article.common.monitor.TLogMonitor
import java.util.concurrent.atomic.AtomicInteger

class DefaultLogCheckCallback(
    val mTimeInterval: Int,
    val mLogCountInterval: Int
) : ILogCheckCallback {

    private val TAG = "TLog:DefaultLogCheckCallback"

    /**
     * Starts at construction time, so the first report also has to wait out mTimeInterval seconds.
     */
    private var lastReportTime: Long = System.currentTimeMillis()

    private val logCounter = AtomicInteger(0)

    override fun shouldNotifyLogStatResult(): Boolean {
        // Every call bumps the counter, even when false is returned, because getAndIncrement runs
        // before the && can short-circuit. Elapsed time is truncated to whole seconds. With
        // mLogCountInterval 100 and mTimeInterval 60, true first comes on the 102nd call, and only
        // once 61 seconds have passed, since 60.9 s truncates to 60.
        return logCounter.getAndIncrement() > mLogCountInterval && (System.currentTimeMillis() - lastReportTime).div(1000) > mTimeInterval
    }

    override fun beforeNotify() {
        logCounter.set(0)
    }

    /**
     * Int divided by Float gives a Float, so a zero duration prints Infinity or NaN rather than
     * throwing; 600 logs over 30.0 s prints 20.0.
     */
    override fun onGetCurrentLogSpeed(avgSpeed: Pair<Float, Int>, currentSpeed: Int, peakSpeed: Int, statResult: List<Triple<String, Int, Int>>) {
        TLog.w(
            TAG,
            "[printCheckInfo] 该时间段[${avgSpeed.first}s]日志总数：${avgSpeed.second}条, 平均${avgSpeed.second / avgSpeed.first} 条/s, 当前 $currentSpeed 条/s, 峰值 $peakSpeed 条/s"
        )
        //log打点
        TLog.w(
            TAG,
            " 峰值时高频Log调用(调用语句，调用次数，msg平均长度) : $statResult"
        )
        //异常打点
        TLogMonitor.onEventReportSpeedHFStmt(peakSpeed, statResult)
    }

    override fun onGetLogLevelStatResult(statResult: Map<Int, Int>) {
        TLog.i(
            TAG,
            "[printCheckInfo] 各级别日志调用分布 : $statResult ,sum= ${statResult.values.sum()}  "
        )
    }

    override fun onGetKeyLevelHfLogTag(statResult: List<Triple<String, Int, Int>>) {
        TLog.i(
            TAG,
            "[printCheckInfo] 高频TAG(重点级别)（TAG，出现次数，msg平均长度）: $statResult"
        )
        //异常打点
        TLogMonitor.onEventReportHFStmt(statResult, true)
    }

    override fun onGetHfLogTag(statResult: List<Triple<String, Int, Int>>) {
        TLog.i(
            TAG,
            "[printCheckInfo] 高频TAG（TAG，出现次数，msg平均长度）: $statResult"
        )
    }

    override fun onGetHfLogStmt(statResult: List<Triple<String, Int, Int>>) {
        TLog.i(
            TAG,
            "[printCheckInfo] 高频Log调用（调用语句，调用次数，msg平均长度）: $statResult"
        )
        TLogMonitor.onEventReportHFStmt(statResult, false)
    }

    override fun onGetLargeSizeLogStmt(statResult: List<Triple<String, Int, Int>>) {
        TLog.i(
            TAG,
            "[printCheckInfo] 超长日志（调用语句，调用次数，msg平均长度）: $statResult"
        )
        TLogMonitor.onEventReportLargeStmt(statResult)
    }

    override fun afterNotify() {
        lastReportTime = System.currentTimeMillis()
    }
}
