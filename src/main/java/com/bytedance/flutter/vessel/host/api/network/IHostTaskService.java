package com.bytedance.flutter.vessel.host.api.network;

/**
 * Cancels download and upload tasks by the ids the network service returned.
 */
public interface IHostTaskService {
    void cancelDownload(int downloadId);

    void cancelUpload(long uploadId);
}
