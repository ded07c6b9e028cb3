/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): what a listener learns
 * about a download (its id, where the file goes, and the bytes so far).
 */
package com.ss.android.socialbase.downloader.model;

import java.io.File;

public class DownloadInfo {

    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSED = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_CANCELED = 5;

    private final int id;
    private final String url;
    private final String name;
    private final String savePath;
    private final String mimeType;
    private volatile String currentUrl;
    private volatile long curBytes;
    private volatile long totalBytes = -1;
    private volatile int status = STATUS_PREPARE;

    public DownloadInfo(int id, String url, String name, String savePath, String mimeType) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.savePath = savePath;
        this.mimeType = mimeType;
        this.currentUrl = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** The URL being fetched now: the main one or a backup. */
    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTargetFilePath() {
        return new File(savePath, name).getAbsolutePath();
    }

    public long getCurBytes() {
        return curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    /** -1 while unknown (no Content-Length). */
    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DownloadInfo{id=" + id + ", url=" + currentUrl + ", target=" + getTargetFilePath()
                + ", " + curBytes + "/" + totalBytes + ", status=" + status + "}";
    }
}
