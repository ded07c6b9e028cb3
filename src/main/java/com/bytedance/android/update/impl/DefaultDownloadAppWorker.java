/*
 * Downloads the update from the info's download URL to the updater's destination path. It streams
 * the body in 2048-byte chunks and reports whole-percent progress through sendProgressMsg.
 * Failures come out as RuntimeException in three cases: a status other than OK, an IOException
 * while copying, or the library's HttpRequestException, which is rethrown after its cause is
 * printed. The request is disconnected in the outer finally on every path.
 */
package com.bytedance.android.update.impl;

import com.bytedance.android.update.base.DownloadAppWorker;
import com.bytedance.android.update.model.BaseUpdateInfo;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载 app worker 默认实现
 */
public class DefaultDownloadAppWorker extends DownloadAppWorker {

    @Override
    protected File downloadUpdate(BaseUpdateInfo baseUpdateInfo) throws RuntimeException {
        String urlStr = baseUpdateInfo.getFileDownloadUrl();
        String destinationFileName = mAppUpdater.getDownloadDestination();

        InputStream inputStream;
        OutputStream outputStream = null;

        File file = new File(destinationFileName);

        HttpRequest downloadRequest = null;
        try {
            downloadRequest = HttpRequest.get(urlStr);
            if (downloadRequest.ok()) {
                // This is -1 when the server sends no length, and then no progress is reported.
                int fileSize = downloadRequest.contentLength();
                try {
                    inputStream = downloadRequest.getConnection().getInputStream();
                    outputStream = new FileOutputStream(file);
                    long tempsize = 0;
                    int lastNotifiedProgress = 0;
                    byte[] buf = new byte[2048];
                    int len = -1;
                    while ((len = inputStream.read(buf)) != -1) {
                        tempsize += len;
                        int progress = (int) (tempsize * 100.0 / fileSize);
                        if (fileSize != -1) {
                            // Reports only when the whole percentage rises, so a 10485760-byte
                            // file sends about 100 messages instead of one per chunk. For example,
                            // 5242880 bytes read gives 50.
                            if (progress > lastNotifiedProgress) {
                                lastNotifiedProgress = progress;
                                sendProgressMsg(lastNotifiedProgress, baseUpdateInfo);
                            }
                        }
                        outputStream.write(buf, 0, len);
                    }
                    // Closing here lets an error on close reach the IOException handler; the close
                    // in finally covers the exception path.
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("download failed: " + urlStr, e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                throw new RuntimeException("download failed: HTTP " + downloadRequest.code() + " " + urlStr);
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.getCause().printStackTrace();
            throw e;
        } finally {
            if (downloadRequest != null) {
                downloadRequest.disconnect();
            }
        }
        return file;
    }
}
