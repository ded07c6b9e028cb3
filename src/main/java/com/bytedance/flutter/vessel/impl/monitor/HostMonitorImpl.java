/*
 * Forwards monitoring calls from the host API to MonitorUtils, passes Dart error reports to Npth,
 * and uploads ALog files on request. The six monitor methods are direct pass-throughs and keep no
 * state. reportDartError and uploadLog answer asynchronously through a Calls.RCallBack. uploadLog
 * checks the ALog configuration on the calling thread and does the rest on a background pool.
 */
package com.bytedance.flutter.vessel.impl.monitor;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bytedance.apm.alog.IALogActiveUploadObserver;
import com.bytedance.crash.IUploadCallback;
import com.bytedance.crash.Npth;
import com.bytedance.flutter.vessel.common.VesselRuntimeException;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.framwork.core.monitor.MonitorCommon;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.ss.android.agilelogger.ALog;

import java.util.Map;

import org.json.JSONObject;

public class HostMonitorImpl implements IHostMonitorService {
    /**
     * Message of the VesselRuntimeException that uploadLog throws when ALog has no configuration
     * or no log directory.
     */
    private static final String ALOG_CONFIG_ERROR = "Alog 配置文件异常";

    @Override
    public void monitorStatusRate(String serviceName, int status, JSONObject extra) {
        MonitorUtils.monitorStatusRate(serviceName, status, extra);
    }

    @Override
    public void monitorCommonLog(String serviceName, JSONObject extra) {
        MonitorUtils.monitorCommonLog(serviceName, extra);
    }

    @Override
    public void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
        MonitorUtils.monitorEvent(serviceName, category, metric, extra);
    }

    @Override
    public void monitorPerformance(String serviceName, String perfName, JSONObject category, JSONObject metrics, JSONObject extra) {
        MonitorUtils.monitorPerformance(serviceName, perfName, category, metrics, extra);
    }

    @Override
    public void monitorDuration(String serviceName, JSONObject metric, JSONObject extra) {
        MonitorUtils.monitorDuration(serviceName, metric, extra);
    }

    @Override
    public void monitorStatusAndDuration(String serviceName, int status, JSONObject metric, JSONObject extra) {
        MonitorUtils.monitorStatusAndDuration(serviceName, status, metric, extra);
    }

    @Override
    public void reportDartError(final String stack, Map<String, String> dartVersionMap, Map<String, String> customData, final Calls.RCallBack<Boolean> callback) {

        // Npth's upload callback is adapted to the bridge callback, so the caller receives Npth's
        // boolean upload result unchanged.
        Npth.reportDartError(stack, dartVersionMap, customData, new IUploadCallback() {
            @Override
            public void afterUpload(boolean b) {
                callback.onResult(b);
            }
        });

    }

    @Override
    public void uploadLog(final String desc, final long start, final long end, final Calls.RCallBack<Boolean> callback) {
        // This check runs before anything is queued, so a missing configuration fails the caller
        // synchronously with an exception rather than through callback.onError.
        if (ALog.sConfig == null || TextUtils.isEmpty(ALog.sConfig.getLogDirPath())) {
            throw new VesselRuntimeException(ALOG_CONFIG_ERROR);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pending entries are flushed and a new log shard is forced, then the task
                    // waits one second before uploading. If any of these steps throws, including
                    // an interrupted sleep, the error goes to callback.onError and nothing is
                    // uploaded.
                    ALog.flush();
                    ALog.forceLogSharding();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                //上传日志
                MonitorCommon.activeUploadAlog(ALog.sConfig.getLogDirPath(),
                        (int) (start / 1000),
                        (int) (end / 1000),
                        desc, (IALogActiveUploadObserver) null);
                // Start and end arrive in milliseconds and are turned into whole seconds by
                // integer division, so 5,999 ms becomes 5. True is reported as soon as
                // activeUploadAlog returns, and the null observer means no upload outcome reaches
                // the callback.
                callback.onResult(true);
            }
        });
    }
}
