/*
 * Singleton wrapper over the ALog file logger. init sets the log directory limits and debug mode,
 * then hooks the crash collector so buffered logs reach files when a crash is captured. The
 * remaining methods forward log calls, flush buffers, or list log files for a time range after
 * flushing.
 */
package com.bytedance.mpaas.alog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.crash.Npth;
import com.bytedance.crash.alog.DefaultAlogUploadStrategy;
import com.bytedance.crash.alog.IALogCrashObserver;
import com.bytedance.mpaas.log.ByteLog;
import com.bytedance.news.common.service.manager.annotation.ServiceImplFactory;
import com.ss.android.agilelogger.ALog;
import com.ss.android.agilelogger.ALogConfig;

import java.util.List;

public class ALogServiceImpl implements IALogService {
    /**
     * The nested holder class is initialized on the first getInstance call, so the single instance
     * is created lazily and thread-safely by class loading.
     */
    private static class Holder {
        private static ALogServiceImpl mALogService = new ALogServiceImpl();
    }

    @ServiceImplFactory
    public static ALogServiceImpl getInstance() {
        return Holder.mALogService;
    }

    private ALogServiceImpl() {

    }

    @Override
    public void init(Context context) {
        // Caps the whole log directory at 20 MiB and each file at 2 MiB, which is ten files' worth
        // of space.
        ALogConfig config = new ALogConfig.Builder(context.getApplicationContext())
                .setMaxDirSize(20971520)//1024 * 1024 * 20
                .setPerSize(2097152)//1024 * 1024 * 2
                .build();
        ALog.setsPackageClassName(ByteLog.class.getCanonicalName());
        ALog.setDebug(isApkInDebug(context));
        ALog.init(config);

        Log.d("ALogServiceImpl", "Npth enableALogCollector path");
        // The observer flushes buffered entries and starts a new shard, so the crash collector
        // reading this directory sees the latest logs in files.
        Npth.enableALogCollector(ALog.sConfig.getLogDirPath(), new IALogCrashObserver() {
            @Override
            public void flushAlogDataToFile() {
                ALog.flush();
                ALog.forceLogSharding();
            }
        }, new DefaultAlogUploadStrategy());
    }

    @Override
    public String getAlogDir() {
        return ALog.sConfig.getLogDirPath();
    }

    @Override
    public void flushAlogDataToFile() {
        ALog.flush();
        // The completion listener does nothing, so the fixed one-second sleep below is what makes
        // callers, including getALogFiles, wait after the shard split is requested.
        ALog.forceLogSharding(new ALog.OnForceLogShardingCompleteListener() {
            @Override
            public void onForceLogShardingComplete() {

            }
        });

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any exception while reading the flags counts as a non-debug build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public List<String> getALogFiles(long beginTime, long endTime) {

        // An empty or reversed range (beginTime >= endTime) returns null without flushing, so
        // callers must handle null rather than an empty list.
        if (beginTime < endTime) {

            flushAlogDataToFile();

            return ALog.getALogFiles(beginTime, endTime);

        }

        return null;
    }

    @Override
    public void logD(String tag, String msg) {
        ALog.d(tag, msg);
    }

    @Override
    public void logV(String tag, String msg) {
        ALog.v(tag, msg);
    }

    @Override
    public void logI(String tag, String msg) {
        ALog.i(tag, msg);
    }

    @Override
    public void logW(String tag, String msg) {
        ALog.w(tag, msg);
    }

    @Override
    public void logE(String tag, String msg) {
        ALog.e(tag, msg);
    }

    @Override
    public void logW(String tag, String msg, Throwable e) {
        ALog.w(tag, msg, e);
    }

    @Override
    public void logE(String tag, String msg, Throwable e) {
        ALog.e(tag, msg, e);
    }
}
