/*
 * Handles download events by showing or clearing notifications and starting installation. The
 * strategies and displays it uses come from the AppUpdater passed into each event. onProgress
 * posts a progress notification under id 1 unless the display strategy turns that off.
 * onAvailableInstall either replaces the id-1 notification with an install prompt, or cancels it
 * and hands the file to the install strategy. The start, unable-to-install and error events only
 * log.
 */
package com.bytedance.android.update.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.base.DisplayStrategy;
import com.bytedance.android.update.base.DownloadAppCallback;
import com.bytedance.android.update.base.DownloadAppDisplay;
import com.bytedance.android.update.base.InstallAppDisplay;
import com.bytedance.android.update.base.InstallStrategy;
import com.bytedance.android.update.model.BaseUpdateInfo;
import com.ss.android.agilelogger.ALog;

import java.io.File;

/**
 * 下载 callback 默认实现
 */
public class DefaultDownloadAppCallback implements DownloadAppCallback {

    private static final String TAG = "DefaultDownloadAppCall";

    /**
     * Used here only to read the NOTIFICATION_SERVICE constant; the notification manager itself
     * comes from the updater's context.
     */
    private Context mContext;

    public DefaultDownloadAppCallback(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
    }

    // 下载成功，可以安装
    @Override
    public void onAvailableInstall(File file, BaseUpdateInfo baseUpdateInfo, AppUpdater appUpdater) {
        ALog.d(TAG, "onAvailableInstall()");

        // Defaults to false, so when no display strategy is set the file goes straight to the
        // install strategy.
        boolean isDisplayInstall = false;

        DisplayStrategy displayStrategy = appUpdater.getDisplayStrategy();
        if (displayStrategy != null) {
            isDisplayInstall = displayStrategy.isDisplayInstall();
        }
        ALog.d(TAG, "onAvailableInstall isDisplayInstall：" + isDisplayInstall);

        if (isDisplayInstall) {
            InstallAppDisplay installAppDisplay = appUpdater.getInstallAppDisplay();
            if(installAppDisplay == null) {
                Log.d(TAG, "InstallAppDisplay not set!");
                return;
            }
            Log.d(TAG, "onAvailableInstall 发送安装通知");

            Notification mNotification = null;
            mNotification = installAppDisplay.createInstallAppNotification(appUpdater.getContext(), baseUpdateInfo);

            NotificationManager mNotificationManager = (NotificationManager) appUpdater.getContext().getSystemService(mContext.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // Uses the same id 1 as the progress notification, so the install prompt replaces
                // the progress entry instead of adding a second one.
                mNotificationManager.notify(1, mNotification);
            }
        } else {
            NotificationManager mNotificationManager = (NotificationManager) appUpdater.getContext().getSystemService(mContext.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // Removes the id-1 progress notification before installing directly.
                mNotificationManager.cancel(1);
            }

            InstallStrategy installStrategy = appUpdater.getInstallStrategy();
            if(installStrategy == null) {
                Log.d(TAG, "InstallStrategy not set!");
                return;
            }
            // If no install strategy is set, the early return above means nothing is installed and
            // no error event is raised.
            installStrategy.installApk(appUpdater.getContext(), file.getAbsolutePath());
        }
    }

    @Override
    public void onUnableInstall() {
        Log.d(TAG, "onUnableInstall()");
    }

    // 更新下载进度通知
    @Override
    public void onProgress(int progress, BaseUpdateInfo baseUpdateInfo, AppUpdater appUpdater) {
        Log.d(TAG, "onProgress()" + progress);

        // Defaults to true, unlike the install case: progress is shown unless a display strategy
        // turns it off.
        boolean isDisplayDownload = true;
        DisplayStrategy displayStrategy = appUpdater.getDisplayStrategy();
        if (displayStrategy != null) {
            isDisplayDownload = displayStrategy.isDisplayDownload();
        }

        if (!isDisplayDownload) {
            return;
        }

        DownloadAppDisplay downloadAppDisplay = appUpdater.getDownloadAppDisplay();
        if(downloadAppDisplay == null) {
            Log.d(TAG, "DownloadAppDisplay not set!");
            return;
        }
        // Hands the updater to the display before the display builds the notification below.
        downloadAppDisplay.setAppUpdater(appUpdater);

        NotificationManager mNotificationManager = (NotificationManager) appUpdater.getContext().getSystemService(mContext.NOTIFICATION_SERVICE);

        // 8.0 notification 适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel channel = new NotificationChannel("update", "update notification", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("应用下载进度通知");
            mNotificationManager.createNotificationChannel(channel);
        }

        Notification mNotification = downloadAppDisplay.createDownloadAppNotification(appUpdater.getContext(), baseUpdateInfo, progress);
        if(mNotificationManager != null) {
            // Each call reposts id 1, which updates the single progress notification in place.
            mNotificationManager.notify(1, mNotification);
        }
    }

    @Override
    public void onError(RuntimeException e) {
        Log.d(TAG, "onError()");
    }
}
