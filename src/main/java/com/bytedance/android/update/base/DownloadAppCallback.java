/*
 * Receives the download's progress, the install-ready file, an error, or word that the file can't
 * be installed; DownloadAppWorker delivers these on the main thread.
 */
package com.bytedance.android.update.base;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.model.BaseUpdateInfo;

import java.io.File;

public interface DownloadAppCallback {

    void onStart();

    void onProgress(int progress, BaseUpdateInfo baseUpdateInfo, AppUpdater appUpdater);

    void onAvailableInstall(File file, BaseUpdateInfo baseUpdateInfo, AppUpdater appUpdater);

    void onError(RuntimeException e);

    /**
     * 当前手机无法安装此更新包，需背景通知使用者.
     */
    void onUnableInstall();

}
