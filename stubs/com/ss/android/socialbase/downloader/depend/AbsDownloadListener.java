/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): download callbacks; each
 * does nothing unless overridden.
 */
package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public class AbsDownloadListener {

    public void onStart(DownloadInfo downloadInfo) {
    }

    public void onProgress(DownloadInfo downloadInfo) {
    }

    public void onSuccessed(DownloadInfo downloadInfo) {
    }

    public void onFailed(DownloadInfo downloadInfo, BaseException e) {
    }

    public void onCanceled(DownloadInfo downloadInfo) {
    }
}
