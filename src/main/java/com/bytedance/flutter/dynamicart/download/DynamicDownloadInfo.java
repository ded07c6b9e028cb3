package com.bytedance.flutter.dynamicart.download;

/** Progress or outcome of one package download, as the downloader reports it. */
public class DynamicDownloadInfo {
    public long totalBytes;
    public long curBytes;
    /** Why the download failed; null while it runs or after success. */
    public Exception errorException;
    public int errorCode;

    @Override
    public String toString() {
        return "DynamicDownloadInfo{" + curBytes + "/" + totalBytes + ", errorCode=" + errorCode
                + (errorException != null ? ", " + errorException : "") + "}";
    }
}
