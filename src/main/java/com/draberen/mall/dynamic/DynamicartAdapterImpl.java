/*
 * Supplies the Dynamicart runtime with its host services: the application, a background executor,
 * an HTTP client, a downloader, an error notifier, the app's version code and a monitor reporter.
 * The client, downloader, notifier and reporter are created once per adapter and returned as they
 * are, and the executor is one static instance for the whole class. An error text is always logged
 * and, in a debuggable build, also shown as a toast posted to the main thread.
 * getUpdateVersionCode is computed afresh on each call, falling back from meta-data to the package
 * versionCode and then to 0.
 */
package com.draberen.mall.dynamic;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.bytedance.flutter.dynamicart.DynamicartAdapter;
import com.bytedance.flutter.dynamicart.download.DefaultDynamicDownloader;
import com.bytedance.flutter.dynamicart.download.IDynamicDownloader;
import com.bytedance.flutter.dynamicart.download.IErrorInfoNotifier;
import com.bytedance.flutter.dynamicart.http.DefaultDynamicHttpClient;
import com.bytedance.flutter.dynamicart.http.IDynamicHttpClient;
import com.bytedance.flutter.dynamicart.log.DynamicartLogger;
import com.bytedance.flutter.dynamicart.util.AppStateUtils;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.mpaas.app.AppInfo;
import com.bytedance.mpaas.app.LaunchApplication;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The shop's Dynamicart host: config queries through TTNet (DefaultDynamicHttpClient), package
 * downloads through the socialbase downloader (DefaultDynamicDownloader), monitor events to the
 * APM monitor, error texts to the log (and a toast in debuggable builds).
 * <p>
 * All background work runs on one thread, in order: a package is moved to the pending folder
 * before the install task that follows it looks there.
 */
public class DynamicartAdapterImpl implements DynamicartAdapter {

    private static final String TAG = "DynamicartAdapter";
    /**
     * One thread runs submitted tasks one at a time in submission order, and as a daemon it does
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "dynamicart");
            t.setDaemon(true);
            return t;
        }
    });

    private final IDynamicHttpClient mHttpClient = new DefaultDynamicHttpClient();
    private final IDynamicDownloader mDownloader = new DefaultDynamicDownloader();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Dynamicart calls this with an error text, which is always written to the log first.
     */
    private final IErrorInfoNotifier mErrorInfoNotifier = new IErrorInfoNotifier() {
        @Override
        public void onErrorInfo(final String errorinfo) {
            DynamicartLogger.e(TAG, errorinfo);
            // With no application there is no context for a toast, so only the log line is
            // written.
            final Application app = getApplication();
            if (app != null && AppStateUtils.isApkInDebug(app)) {
                // Posting keeps the toast on the main thread, whichever thread reported the error.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app, errorinfo, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Passes monitor logs through unchanged to MonitorUtils.
     */
    private final ExternalReporter mReporter = new ExternalReporter() {
        @Override
        public void monitorCommonLog(String logType, JSONObject logExtra) {
            MonitorUtils.monitorCommonLog(logType, logExtra);
        }
    };

    @NonNull
    @Override
    public Application getApplication() {
        // Reads the launch application's static field on every call rather than caching it.
        return LaunchApplication.sApplication;
    }

    @NonNull
    @Override
    public Executor getExecutor() {
        // Every adapter instance gets the same executor, because the field is static.
        return EXECUTOR;
    }

    @NonNull
    @Override
    public IDynamicHttpClient getHttpClient() {
        return mHttpClient;
    }

    @NonNull
    @Override
    public IDynamicDownloader getDynamicDownloader() {
        return mDownloader;
    }

    @NonNull
    @Override
    public IErrorInfoNotifier getErrorInfoNotifier() {
        return mErrorInfoNotifier;
    }

    /**
     * The UPDATE_VERSION_CODE meta-data of the app, or its package versionCode when that is absent
     * or not a number.
     */
    @Override
    public int getUpdateVersionCode() {
        try {
            // Meta-data " 105 " is trimmed and parsed to 105. A null value (trim throws
            // NullPointerException) or text such as "1.0.5" (NumberFormatException) is a
            // RuntimeException and falls through to the package versionCode.
            return Integer.parseInt(AppInfo.getInstatnce().getUpdateVersionCode().trim());
        } catch (RuntimeException e) {
            Application app = getApplication();
            try {
                // Flag 0 asks only for basic package info. A null application throws
                // NullPointerException here, which is caught below.
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                return info.versionCode;
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                // 0 when neither source yields a number.
                return 0;
            }
        }
    }

    @NonNull
    @Override
    public ExternalReporter getExternalReporter() {
        return mReporter;
    }
}
