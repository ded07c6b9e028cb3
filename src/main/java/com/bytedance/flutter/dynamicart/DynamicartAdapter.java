package com.bytedance.flutter.dynamicart;

import android.app.Application;
import android.support.annotation.NonNull;

import com.bytedance.flutter.dynamicart.download.IDynamicDownloader;
import com.bytedance.flutter.dynamicart.download.IErrorInfoNotifier;
import com.bytedance.flutter.dynamicart.http.IDynamicHttpClient;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * What the host app gives Dynamicart: its application, where background work runs, how the config
 * server is called, how kernel-app packages are downloaded, where error texts and monitor events
 * go, and the host's update version code (checked against each package's app-version range).
 */
public interface DynamicartAdapter {

    @NonNull
    Application getApplication();

    /** Runs config queries, package moves and installs, in the order they are handed over. */
    @NonNull
    Executor getExecutor();

    @NonNull
    IDynamicHttpClient getHttpClient();

    @NonNull
    IDynamicDownloader getDynamicDownloader();

    @NonNull
    IErrorInfoNotifier getErrorInfoNotifier();

    /** The host's update version code, compared with min_app_version / max_app_version. */
    int getUpdateVersionCode();

    @NonNull
    ExternalReporter getExternalReporter();

    /** Receives the monitor events of downloads and installs. */
    interface ExternalReporter {
        void monitorCommonLog(String logType, JSONObject logExtra);
    }
}
