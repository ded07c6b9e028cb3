/*
 * Callbacks a downloader uses to report one download's start, progress, success and failure, with
 * byte counts.
 */
package com.bytedance.flutter.dynamicart.download;

import android.support.annotation.NonNull;

public interface IDynamicDownloadNotifier {
    void onStart();

    void onProgress(@NonNull DynamicDownloadInfo downloadInfo);

    void onSuccessed(@NonNull DynamicDownloadInfo downloadInfo);

    void onFailed(@NonNull DynamicDownloadInfo errorDownloadInfo);
}
