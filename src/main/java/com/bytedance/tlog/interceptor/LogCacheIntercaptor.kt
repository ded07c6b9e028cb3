/*
 * Buffers log calls as LogItem objects while ALog has not finished initializing, then hands them
 * over through ILogCacheCallback. onLogCall feeds the concurrent queue, and getCachedLog exposes
 * that same queue to the consumer. notifyCacheLogConsumed then empties the queue and unregisters
 * the object from TLog, so later calls are no longer cached here.
 */
package com.bytedance.tlog.interceptor

import android.annotation.SuppressLint
import com.bytedance.article.common.monitor.TLog
import com.ss.android.agilelogger.ALog
import com.ss.android.agilelogger.ILogCacheCallback
import com.ss.android.agilelogger.LogItem
import com.ss.android.agilelogger.utils.FormatUtils
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

object LogCacheIntercaptor : ILogInterceptor, ILogCacheCallback {

    private const val TAG = "LogCacheIntercaptor"

    private val mItemQueue = ConcurrentLinkedQueue<LogItem>()

    override fun enable(): Boolean {
        // Stays true until ALog reports a successful init, after which caching is no longer
        // needed.
        return !ALog.isInitSuccess()
    }

    override fun onLogCall(level: Int, tag: String, msg: String?, obj: Any?) {
        if (obj is Throwable) {
            addItem(level, tag, msg, obj)
        } else {
            addItem(level, tag, msg)
        }
    }

    override fun getCachedLog(): Queue<LogItem>? {
        TLog.i(TAG, "[getCachedLog] mItemQueue size = ${mItemQueue.size}")
        // Returns the live queue itself, so the consumer drains the same instance that onLogCall
        // keeps adding to.
        return mItemQueue
    }

    override fun notifyCacheLogConsumed() {
        TLog.i(TAG, "[notifyCacheLogConsumed] recyle mItemQueue")
        mItemQueue.clear()
        TLog.removeLogInterceptor(this)
    }

    @SuppressLint("RestrictedApi")
    fun addItem(mLevel: Int, tag: String, msg: String?) {
        with(mItemQueue) {
            val item = LogItem.obtain()
            item.mLevel = mLevel
            item.mTag = tag
            // A null message becomes an empty string. This variant stores the text in both mMsg
            // and mObj under MSG format.
            item.mMsg = msg ?: ""
            item.mFormatType = FormatUtils.TYPE.MSG
            item.mObj = msg ?: ""
            item.oprationType = 1
            add(item)
        }
    }

    @SuppressLint("RestrictedApi")
    fun addItem(mLevel: Int, tag: String, msg: String?, throwable: Throwable) {
        with(mItemQueue) {
            val item = LogItem.obtain()
            item.mLevel = mLevel
            item.mTag = tag
            item.mMsg = msg ?: ""
            item.mFormatType = FormatUtils.TYPE.STACKTRACE_STR
            // The throwable goes in mObj with STACKTRACE_STR format, and the message text is
            // placed in mObj2.
            item.mObj = throwable
            item.mObj2 = msg ?: ""
            item.oprationType = 1
            add(item)
        }
    }
}
