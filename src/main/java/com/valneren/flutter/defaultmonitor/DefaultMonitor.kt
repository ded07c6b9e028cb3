/*
 * Implements MonitorProtocol by mapping MonitorParam fields onto the monitoring, crash-reporting
 * and logging libraries. Most methods pass their fields straight to MonitorUtils and return
 * nothing to the caller. uploadAlog and reportDartError instead answer through the param's result
 * with a map whose code is 0 on success and -1 on failure. The log upload does its work on a
 * background thread.
 */
package com.valneren.flutter.defaultmonitor

import android.content.ContentValues.TAG
import android.os.AsyncTask
import android.text.TextUtils

import com.valneren.flutter.monitorprotocol.MonitorParam
import com.valneren.flutter.monitorprotocol.MonitorProtocol
import com.bytedance.crash.IUploadCallback
import com.bytedance.crash.Npth
import com.bytedance.framwork.core.monitor.MonitorCommon
import com.bytedance.framwork.core.monitor.MonitorUtils
import com.ss.android.agilelogger.ALog

class DefaultMonitor : MonitorProtocol {
    override fun monitorCommonLog(monitorParam: MonitorParam) {
        MonitorUtils.monitorCommonLog(monitorParam.logType, monitorParam.extJson)
    }

    override fun monitorStatusRate(monitorParam: MonitorParam) {
        MonitorUtils.monitorStatusRate(monitorParam.serviceName, monitorParam.status, monitorParam.extJson)
    }

    override fun monitorEvent(monitorParam: MonitorParam) {
        MonitorUtils.monitorEvent(monitorParam.serviceName, monitorParam.category, monitorParam.metric, monitorParam.extraLog)
    }

    override fun uploadAlog(monitorParam: MonitorParam) {
        val res = monitorParam.result
        val resultMap = HashMap<String, Any>()
        val scene = monitorParam.scene
        val beginTime = monitorParam.beginTime
        // Both bounds are divided by 1000 before upload; for example, 6000 becomes 6.
        val endTime = monitorParam.endTime
        // Uploading needs a configured log directory; without one, the request fails at once on
        // the calling thread.
        if (ALog.sConfig != null && !TextUtils.isEmpty(ALog.sConfig.logDirPath)) {
            // Flushing, sharding, waiting and uploading run on the shared AsyncTask pool, so the
            // result callback arrives on a pool thread, not on the caller's thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                try {
                    // Writes buffered entries out and starts a new log file, then pauses one
                    // second before the upload reads the directory.
                    ALog.flush()
                    ALog.forceLogSharding()
                    Thread.sleep(1000)
                } catch (ex: Exception) {
                    ALog.e(TAG, "[uploadAlogInternal] Error in flush Alog to file!", ex)
                    resultMap["code"] = -1
                    resultMap["errMsg"] = "[uploadAlogInternal] Error in flush Alog to file!"
                    res.onResult(resultMap)
                    // Returning here keeps a failed flush from also reporting success.
                    return@execute
                }
                // times are given in milliseconds, the upload expects seconds
                MonitorCommon.activeUploadAlog(
                        ALog.sConfig.logDirPath, beginTime / 1000,
                        endTime / 1000, scene, null)
                resultMap["code"] = 0
                res.onResult(resultMap)
            }
        } else {
            // The message names the failed precondition: a null config is checked first, and
            // otherwise the path was empty.
            val errMsg = "[uploadAlogInternal] Error : " + if (ALog.sConfig == null) "ALog.sConfig is null" else "Alog logDirPath is empty!"
            ALog.w(TAG, errMsg)
            resultMap["code"] = -1
            resultMap["errMsg"] = errMsg
            res.onResult(resultMap)
        }
    }

    override fun monitorPerformance(monitorParam: MonitorParam) {
        val serviceName = monitorParam.serviceName
        val extraValue = monitorParam.extraValue
        val extraStatus = monitorParam.extraStatus
        val extraLog = monitorParam.extraLog
        MonitorUtils.monitorPerformance(serviceName, monitorParam.metricSwitchName, extraValue, extraStatus, extraLog)
    }

    override fun reportDartError(monitorParam: MonitorParam) {
        val dartErrorDetails = monitorParam.dartErrorDetails
        val res = monitorParam.result
        val resultMap = HashMap<String,Any>()
        // Without error details the caller gets code -1 and, unlike the upload path, no errMsg.
        if (dartErrorDetails == null) {
            resultMap["code"] = -1
            res.onResult(resultMap)
            return
        }
        // A missing errorString is reported with the fixed stack text UnKnownError.
        val stack = dartErrorDetails["errorString"]?.let { it as String }?: "UnKnownError"
        // customData and customLongData are passed on as string maps and may be null.
        val data = dartErrorDetails["customData"] as Map<String,String>?
        val longData = dartErrorDetails["customLongData"] as Map<String,String>?
        Npth.reportDartError(stack, data, longData, IUploadCallback { success ->
            resultMap["code"] = if (success) 0 else -1
            // The result is delivered only once the report attempt finishes, with code 0 or -1
            // taken from its success flag.
            res.onResult(resultMap)
        })
    }

    override fun monitorStatusAndDuration(monitorParam: MonitorParam) {
        MonitorUtils.monitorStatusAndDuration(monitorParam.serviceName, monitorParam.status, monitorParam.duration, monitorParam.extraLog)
    }

    override fun monitorDuration(monitorParam: MonitorParam) {
        MonitorUtils.monitorDuration(monitorParam.serviceName, monitorParam.duration, monitorParam.extraLog)
    }
}
