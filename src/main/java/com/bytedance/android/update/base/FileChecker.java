/*
 * Checks a package file at a path against update info; the download worker installs only when
 * checkBeforeInstall returns true.
 */
package com.bytedance.android.update.base;

import android.content.Context;

import com.bytedance.android.update.model.BaseUpdateInfo;

/**
 * 下载文件校验接口
 */
public interface FileChecker {
    boolean checkBeforeDownload(Context context, String filePath, BaseUpdateInfo baseUpdateInfo);
    boolean checkBeforeInstall(Context context, String filePath, BaseUpdateInfo baseUpdateInfo);
}
