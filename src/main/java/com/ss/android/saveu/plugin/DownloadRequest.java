/*
 * Describes one download job as plain data: the url, target dir and file name fixed at
 * construction, plus a wifi-only flag, an ordered interceptor list and a callback that can be
 * added later. Identity rests on url, dir and name alone, and equals and hashCode agree on those
 * three fields.
 */
package com.ss.android.saveu.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * One resumable download for {@link DownloadExecutor}: the file {@code downloadFilename} in
 * {@code downloadDir}, fetched from {@code url}. Two requests for the same url, dir and name are
 * the same download (the executor's queues rely on that).
 */
public class DownloadRequest {
    private final String mUrl;
    private final String mDownloadDir;
    private final String mDownloadFilename;
    private final boolean mOnlyWifi;
    /**
     * Kept in the order added; addInterceptor drops null, so the list never holds a null entry.
     */
    private final List<DownloadInterceptor> mInterceptors = new ArrayList<>();
    private DownloadCallback mDownloadCallback;

    public DownloadRequest(String url, String downloadDir, String downloadFilename, boolean onlyWifi) {
        mUrl = url;
        mDownloadDir = downloadDir;
        mDownloadFilename = downloadFilename;
        mOnlyWifi = onlyWifi;
    }

    public DownloadRequest addInterceptor(DownloadInterceptor interceptor) {
        if (interceptor != null) {
            mInterceptors.add(interceptor);
        }
        return this;
    }

    public DownloadRequest setDownloadCallback(DownloadCallback callback) {
        mDownloadCallback = callback;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getDownloadDir() {
        return mDownloadDir;
    }

    public String getDownloadFilename() {
        return mDownloadFilename;
    }

    public List<DownloadInterceptor> getInterceptors() {
        return mInterceptors;
    }

    public boolean isOnlyWifi() {
        return mOnlyWifi;
    }

    public DownloadCallback getDownloadCallback() {
        return mDownloadCallback;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest other = (DownloadRequest) o;
        // String.valueOf lets null fields compare without a NullPointerException; the wifi flag,
        // interceptors and callback play no part, so two requests differing only in those count as
        // one download.
        return String.valueOf(mUrl).equals(String.valueOf(other.mUrl))
                && String.valueOf(mDownloadDir).equals(String.valueOf(other.mDownloadDir))
                && String.valueOf(mDownloadFilename).equals(String.valueOf(other.mDownloadFilename));
    }

    @Override
    public int hashCode() {
        // Joins the same three fields that equals compares, so equal requests hash alike; a null
        // field turns into "null" both here and in equals.
        return (mUrl + "|" + mDownloadDir + "|" + mDownloadFilename).hashCode();
    }
}
