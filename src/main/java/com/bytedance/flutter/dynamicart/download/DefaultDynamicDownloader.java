/*
 * Default download backend: turns a DynamicDownloadModel into a request on the Downloader builder
 * and relays the builder's listener callbacks to the model's IDynamicDownloadNotifier as
 * DynamicDownloadInfo byte counts. downloadKernalApp takes the URL, file name, directory, Wi-Fi
 * restriction and backup URLs from the model. downloadQRApp downloads one URL into a fixed
 * directory under the app's files dir, emptying that directory first, and passes events to the
 * caller's listener unchanged. Both use the application context from Dynamicart, so
 * Dynamicart.init must have run first, and both ask for five retries.
 */
package com.bytedance.flutter.dynamicart.download;

import com.bytedance.common.utility.io.FileUtils;
import com.bytedance.flutter.dynamicart.Dynamicart;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

/**
 * 默认的下载器
 */
public class DefaultDynamicDownloader implements IDynamicDownloader {

    /**
     * Override this to download apk by your decision. Invoke {@link IDynamicDownloadNotifier#onFailed(DynamicDownloadInfo)},
     * {@link IDynamicDownloadNotifier#onProgress(DynamicDownloadInfo)}, {@link IDynamicDownloadNotifier#onStart()}
     * and {@link IDynamicDownloadNotifier#onSuccessed(DynamicDownloadInfo)} during downloading.
     * <p>
     * For example: invoke {@link IDynamicDownloadNotifier#onStart()} as soon as receive {@link AbsDownloadListener#onStart(DownloadInfo)},
     * invoke {@link IDynamicDownloadNotifier#onFailed(DynamicDownloadInfo)} as soon as receive {@link AbsDownloadListener#onFailed(DownloadInfo, BaseException)},
     * invoke {@link IDynamicDownloadNotifier#onProgress(DynamicDownloadInfo)} as soon as receive {@link AbsDownloadListener#onProgress(DownloadInfo)},
     * invoke {@link IDynamicDownloadNotifier#onSuccessed(DynamicDownloadInfo)} as soon as receive {@link AbsDownloadListener#onSuccessed(DownloadInfo)}.
     * You still need call super methods to keep download task continue.
     *
     */
    @Override
    public void downloadKernalApp(final DynamicDownloadModel downloadModel) {
        // Retry count, mime type and listener are fixed here; only the URL, name, Wi-Fi flag, save
        // path and backup URLs come from the model, so the saved file ends up at
        // downloadDirPath/downloadFileName.
        Downloader.with(Dynamicart.getContext())
                .url(downloadModel.downloadUrl)
                .name(downloadModel.downloadFileName)
                .onlyWifi(downloadModel.isWifiOnly)
                .savePath(downloadModel.downloadDirPath)
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .backUpUrls(downloadModel.downloadBackupUrlList)
                .subThreadListener(new AbsDownloadListener() {
                    @Override
                    public void onStart(DownloadInfo downloadInfo) {
                        // Each override calls the superclass method before relaying, as the
                        // comment above requires, and then converts the event.
                        super.onStart(downloadInfo);
                        DynamicDownloadInfo info = new DynamicDownloadInfo();
                        // A null DownloadInfo leaves both byte counts at their defaults in the
                        // fresh DynamicDownloadInfo, so the notifier still receives an object.
                        if (downloadInfo != null) {
                            info.totalBytes = downloadInfo.getTotalBytes();
                            info.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onStart();
                    }

                    @Override
                    public void onProgress(DownloadInfo downloadInfo) {
                        super.onProgress(downloadInfo);
                        DynamicDownloadInfo info = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            info.totalBytes = downloadInfo.getTotalBytes();
                            info.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onProgress(info);
                    }

                    @Override
                    public void onSuccessed(DownloadInfo downloadInfo) {
                        super.onSuccessed(downloadInfo);

                        DynamicDownloadInfo info = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            info.totalBytes = downloadInfo.getTotalBytes();
                            info.curBytes = downloadInfo.getCurBytes();
                        }
                        downloadModel.downloadNotifier.onSuccessed(info);
                    }

                    @Override
                    public void onFailed(DownloadInfo downloadInfo, BaseException errorException) {
                        super.onFailed(downloadInfo, errorException);

                        DynamicDownloadInfo info = new DynamicDownloadInfo();
                        if (downloadInfo != null) {
                            info.totalBytes = downloadInfo.getTotalBytes();
                            info.curBytes = downloadInfo.getCurBytes();
                        }
                        // The failure carries the exception and its numeric code, so the notifier
                        // can map the code to a report event; the manager in this package adds it
                        // to 12000.
                        info.errorException = errorException;
                        info.errorCode = errorException.getErrorCode();
                        downloadModel.downloadNotifier.onFailed(info);
                    }
                })
                .download();
    }

    @Override
    public void downloadQRApp(String downloadUrl, AbsDownloadListener absDownloadListener) {
        // Test packages share one fixed directory and one fixed file name, so each run replaces
        // the previous download.
        File downloadDir = new File(Dynamicart.getContext().getFilesDir(), "flutter_qrcode_test");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        } else {
            // An existing directory is emptied rather than recreated; if clearing throws, the
            // trace is printed and the download still starts.
            try {
                FileUtils.clearDir(downloadDir.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike downloadKernalApp, this request allows any network, passes no backup URLs and
        // gives the caller's listener the raw DownloadInfo events.
        Downloader.with(Dynamicart.getContext())
                .url(downloadUrl)
                .name("qrcode_test.zip")
                .onlyWifi(false)
                .savePath(downloadDir.getAbsolutePath())
                .retryCount(5)
                .mimeType("mime_type_plugin")
                .subThreadListener(absDownloadListener)
                .download();
    }
}
