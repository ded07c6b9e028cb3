/*
 * Collects in-memory statistics about app log calls and hands them to a callback. checkLog filters
 * each call by tag and level, then updates per-tag, per-statement, per-level and per-second-rate
 * counters held in bounded priority queues and maps. When the installed callback's
 * shouldNotifyLogStatResult returns true, or getLogCheckResult is called, notify passes sorted
 * snapshots to the callback, stamps lastReportTime and clears everything through reset. init
 * installs the default callback and turns checkSwitch on only in local-test or debug mode.
 */
package com.bytedance.tlog.interceptor

import android.util.Log
import android.util.LruCache
import com.bytedance.article.common.monitor.TLog
import com.bytedance.article.common.monitor.TLogInitHelper
import com.bytedance.tlog.config.LogCheckConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.PriorityBlockingQueue

object LogChecker {
    private const val MAX_QUEUE_SIZE = 20
    private const val TAG = "TLog:LogChecker"
    private const val CLEAR_HISTORY_STAT = true

    @JvmStatic
    var checkSwitch = false

    private var maxLogSpeed = 0
    private var stacktraceSwitch = false
    private var sLogCheckCallback: ILogCheckCallback? = null
    private var minCheckLevel: Int = Log.VERBOSE
    private var maxCheckLevel: Int = Log.ASSERT
    private var keyCheckLevel: Int = Log.ERROR
    private var reportIntervalByTime = 10
    private var reportIntervalByLogCount = 500
    private var reportSpeedThreshold = 1000

    /**
     * Running count per tag for up to 80 tags, used to seed a tag's count when it re-enters
     * topHFTag.
     */
    private val tagLruCache = LruCache<String, Int>(80)
    /**
     * Each entry is (key, count, average message length); ordering by count makes poll drop the
     * lowest count, so with the size cap in statLogFrequent each queue keeps about the 20 busiest
     * keys.
     */
    private val keyLevelHFTag = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.second - rhs.second)
    })

    private val topHFTag = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.second - rhs.second)
    })

    private val currentLogSpeedStmt = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.second - rhs.second)
    })

    private val maxLogSpeedStmt = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.second - rhs.second)
    })

    private val topHFStmt = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.second - rhs.second)
    })

    /**
     * Ordered by average length instead, so trimming keeps the statements with the longest
     * messages.
     */
    private val topLongLogStmt = PriorityBlockingQueue<Triple<String, Int, Int>>(MAX_QUEUE_SIZE, Comparator { lhs, rhs ->
        (lhs.third - rhs.third)
    })

    private val logLevelStat = ConcurrentHashMap<Int, Int>()

    private var lastReportTime = System.currentTimeMillis()

    /**
     * Timestamps of logs from the last second; its size is the current rate.
     */
    private val currentLogSpeed = ConcurrentLinkedQueue<Long>()

    @JvmStatic
    @Synchronized
    fun init(config: LogCheckConfig?) {
        TLog.i(TAG,"[init] config=${config}")
        config?.run {
            sLogCheckCallback = DefaultLogCheckCallback(reportIntervalByTime, reportIntervalByLogCount)
            // Checking stays off outside local-test or debug mode even when the config asks for
            // it.
            LogChecker.checkSwitch = this.checkSwitch && (TLogInitHelper.sIsLocalTest || TLogInitHelper.sIsDebugMode)
            minCheckLevel = minLevel
            maxCheckLevel = maxLevel
            LogChecker.reportIntervalByTime = this.reportIntervalByTime
            LogChecker.reportIntervalByLogCount = this.reportIntervalByLogCount
            LogChecker.stacktraceSwitch = this.stacktraceSwitch
            LogChecker.reportSpeedThreshold = this.reportSpeedThreshold
        }
    }

    @JvmStatic
    fun setLogCheckCallback(sLogCheckCallback: ILogCheckCallback?) {
        LogChecker.sLogCheckCallback = sLogCheckCallback
    }

    @JvmStatic
    fun getLogCheckResult(callback: ILogCheckCallback?) {
        // Reporting on demand also runs reset, so it clears the statistics that automatic reports
        // would have used.
        callback?.run {
            notify(this)
        }
    }

    @Synchronized
    private fun reset() {
        TLog.i(TAG, "[reset] reset all statistics data. ")
        maxLogSpeed = 0
        currentLogSpeed.clear()
        logLevelStat.clear()
        topLongLogStmt.clear()
        currentLogSpeedStmt.clear()
        maxLogSpeedStmt.clear()
        // CLEAR_HISTORY_STAT is true, so the frequency rankings and the tag cache are also cleared
        // on every report.
        if (CLEAR_HISTORY_STAT) {
            topHFStmt.clear()
            topHFTag.clear()
            keyLevelHFTag.clear()
            tagLruCache.evictAll()
        }
    }

    private fun notify(callback: ILogCheckCallback) {
        // Locks on the callback so two reports to the same callback cannot interleave; reset locks
        // on LogChecker separately.
        synchronized(callback) {
            callback.beforeNotify()
            // Seconds since the last report (e.g. 12500 ms gives 12.5) and the logs counted in them.
            callback.onGetCurrentLogSpeed(Pair(((System.currentTimeMillis() - lastReportTime) / 1000f),
                    logLevelStat.values.sum()),
                    currentLogSpeed.size, maxLogSpeed, maxLogSpeedStmt.sortedBy { it.second })
            callback.onGetLogLevelStatResult(logLevelStat)
            callback.onGetHfLogStmt(topHFStmt.sortedBy { it.second })
            callback.onGetHfLogTag(topHFTag.sortedBy { it.second })
            callback.onGetKeyLevelHfLogTag(keyLevelHFTag.sortedBy { it.second })
            callback.onGetLargeSizeLogStmt(topLongLogStmt.sortedBy { it.third })
            // Set before afterNotify and reset, so the next report's elapsed seconds count from
            // here.
            lastReportTime = System.currentTimeMillis()
            callback.afterNotify()
            reset()
        }
    }

    private fun statLogFrequent(queue: PriorityBlockingQueue<Triple<String, Int, Int>>, tag: String, msg: String, initCount: Int = 1) {
        val msgLength = msg.length
        synchronized(queue) {
            // Queue entries cannot be updated in place, so a match is removed and re-added to
            // restore heap order.
            val triple = queue.find { it.first == tag }
            if (triple != null) {
                queue.removeAll { it.first == tag }
                // running average of the message length
                val averageLength = (triple.third * triple.second + msgLength) / (triple.second + 1)
                queue.add(Triple(tag, triple.second + 1, averageLength))
            } else {
                // initCount lets topHFTag start a tag from its cached count instead of 1.
                queue.add(Triple(tag, initCount, msgLength))
            }

            // Drops the smallest entry by the queue's comparator, which may be the one just added.
            if (queue.size > MAX_QUEUE_SIZE) queue.poll()
        }
    }

    private fun statLogSpeed(stmt: String, msg: String) {
        val currentTimeMillis = System.currentTimeMillis()
        currentLogSpeed.add(currentTimeMillis)
        statLogFrequent(currentLogSpeedStmt, stmt, msg)
        try {
            while (true) {
                // Example at now=2100 with stamps 1000, 1500, 2100: 1000 is 1100 ms old and is
                // removed, leaving a rate of 2.
                val oldest = currentLogSpeed.peek()
                if (currentTimeMillis - oldest > 1000) {
                    currentLogSpeed.poll()
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            // Any exception ends the call before the peak rate is compared.
            return
        }

        // On a new peak, maxLogSpeedStmt takes a copy of the statement counts as they stand at
        // that moment.
        if (currentLogSpeed.size > maxLogSpeed) {
            maxLogSpeed = currentLogSpeed.size
            maxLogSpeedStmt.clear()
            maxLogSpeedStmt.addAll(currentLogSpeedStmt)
        }
    }

    @JvmStatic
    fun checkLog(level: Int, tag: String, msg: String) {
        if ((tag.startsWith("TLog:")) //TLog日志不检测
            || level <= Log.DEBUG) {//只检测debug以上级别的log
            return
        }

        if (level < minCheckLevel||level > maxCheckLevel) return

        // tagHf is the count cached before this call, null for a tag not in the cache.
        val tagHf = tagLruCache.get(tag)
        if (tagHf == null) {
            // A tag missing from the cache resumes from its topHFTag count, else starts at 1.
            tagLruCache.put(tag, topHFTag.find { it.first == tag }?.second ?: 1)
        } else {
            tagLruCache.put(tag, tagHf + 1)
        }

        // The cached count only matters if the tag is not already queued; otherwise the queue
        // increments its own count.
        statLogFrequent(topHFTag, tag, msg, tagLruCache.get(tag) ?: 1)

        logLevelStat[level] = (logLevelStat[level] ?: 0) + 1

        // Key such as "[6]MyTag"; with stacktraceSwitch it becomes e.g.
        // "[6]MainActivity.onCreate()".
        var statement = "[$level]$tag"

        if (stacktraceSwitch) {
            try {
                statement = "[$level]${getCallStmtInfo()}"
            } catch (e: Exception) {
                // The tag and level counts above are already updated, but this log is left out of
                // the statement statistics.
                return
            }
        }

        statLogSpeed(statement, msg)

        // keyCheckLevel is Log.ERROR and init never changes it, so only error logs land here.
        if (level == keyCheckLevel) {
            statLogFrequent(keyLevelHFTag, statement, msg, tagHf ?: 1)
        }

        statLogFrequent(topHFStmt, statement, msg)

        // Only messages longer than 500 characters are ranked by length.
        if (msg.length > 500) {
            statLogFrequent(topLongLogStmt, statement, msg)
        }

        // The callback decides when to report; notify then clears all statistics.
        if (sLogCheckCallback?.shouldNotifyLogStatResult() == true) {
            sLogCheckCallback?.run {
                notify(this)
            }
        }

    }

    /**
     * Walks the current thread's stack from index 3, skipping frames whose file name contains
     * "Log" or whose method name contains "log" or "print", and names the first other frame as
     * file name without extension plus method; if every frame matches, the last one is used.
     */
    private fun getCallStmtInfo(): String {
        val thread = Thread.currentThread()
        val stackTrace = thread.stackTrace
        var ret = stackTrace[5] //这个通常是指 checkLog 之前的入口
        for (i in 3 until stackTrace.size) {
            ret = stackTrace[i]
            //防止从封装库日志方法进入
            if (ret.fileName.contains("Log")
                    || ret.methodName.contains("log")
                    || ret.methodName.contains("print")) {
                continue
            }
            break
        }
        return ret.fileName.substringBeforeLast(".") + "." + ret.methodName + "()"
    }
}
