/*
 * Abstract base for the notification that shows download progress; a subclass builds the
 * Notification from a context, the update info and an int count, while the setters store the
 * updater and info in private fields.
 */
package com.bytedance.android.update.base;

import android.app.Notification;
import android.content.Context;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.model.BaseUpdateInfo;

/**
 * APP下载进度展示通知
 * 第三方可以继承此类自定义实现
 */
public abstract class DownloadAppDisplay {

    private static final String TAG = "DownloadAppDisplay";

    private AppUpdater mAppUpdater;

    private BaseUpdateInfo mBaseUpdateInfo;

    public void setAppUpdater(AppUpdater appUpdater) {
        mAppUpdater = appUpdater;
    }

    public void setBaseUpdateInfo(BaseUpdateInfo baseUpdateInfo) {
        mBaseUpdateInfo = baseUpdateInfo;
    }

    /**
     * 创建后台应用下载通知
     */
    public abstract Notification createDownloadAppNotification(Context context,
                                                               BaseUpdateInfo baseUpdateInfo, int count);
}
