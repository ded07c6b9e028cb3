/*
 * Abstract base for the notification that offers installing a downloaded update; sendToInstall
 * needs mAppUpdater and mFile set first and hands the file's path to the install strategy.
 */
package com.bytedance.android.update.base;

import android.app.Notification;
import android.content.Context;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.model.BaseUpdateInfo;

import java.io.File;

/**
 * 安装应用更新通知的展示
 * 第三方可以继承此类，并实现自己的UI
 */

public abstract class InstallAppDisplay {
    protected AppUpdater mAppUpdater;

    protected File mFile;

    /**
     * 点击通知触发安装
     */
    public final void sendToInstall() {
        mAppUpdater.getInstallStrategy().installApk(mAppUpdater.getContext(), mFile.getAbsolutePath());
    }

    public abstract Notification createInstallAppNotification(Context context, BaseUpdateInfo baseUpdateInfo);
}
