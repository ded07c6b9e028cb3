/*
 * Immutable description of one plugin download: the target URL, where to save the file, the Wi-Fi
 * restriction, fallback URLs, and the notifier that receives progress. IDynamicDownloader
 * implementations read it and report back through downloadNotifier.
 */
package com.bytedance.flutter.dynamicart.download;

import android.support.annotation.NonNull;

import java.util.List;

public class DynamicDownloadModel {
    public final String downloadUrl;
    /**
     * This is a file name only; the downloader joins it with downloadDirPath.
     */
    public final String downloadFileName;
    public final String downloadDirPath;
    public final boolean isWifiOnly;
    // 备用下载地址
    @NonNull
    public final List<String> downloadBackupUrlList;
    // 下载过程状态回调
    @NonNull
    public final IDynamicDownloadNotifier downloadNotifier;

    public DynamicDownloadModel(
            String downloadUrl,
            String downloadFileName,
            String downloadDirPath,
            boolean isWifiOnly,
            @NonNull List<String> downloadBackupUrlList,
            @NonNull IDynamicDownloadNotifier downloadNotifier) {
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        this.downloadDirPath = downloadDirPath;
        this.isWifiOnly = isWifiOnly;
        this.downloadBackupUrlList = downloadBackupUrlList;
        this.downloadNotifier = downloadNotifier;
    }
}
