/*
 * Download backend the adapter supplies: plugin downloads report through the model's notifier,
 * test packages through a raw listener.
 */
package com.bytedance.flutter.dynamicart.download;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;

/**
 * 下载过程的代理对象
 */
public interface IDynamicDownloader {

    /**
     * 下载逻辑
     *
     * @param downloadModel
     */
    void downloadKernalApp(DynamicDownloadModel downloadModel);

    void downloadQRApp(String downloadUrl, AbsDownloadListener absDownloadListener);
}
