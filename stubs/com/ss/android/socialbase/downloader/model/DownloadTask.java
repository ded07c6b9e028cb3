/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): the description of one
 * download, filled fluently and started with download(), which returns the task id.
 */
package com.ss.android.socialbase.downloader.model;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;

import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    private final Context context;
    private String url;
    private String name;
    private String savePath;
    private boolean onlyWifi;
    private int retryCount;
    private String mimeType;
    private final List<String> backUpUrls = new ArrayList<>();
    private final List<HttpHeader> extraHeaders = new ArrayList<>();
    private AbsDownloadListener mainThreadListener;
    private AbsDownloadListener subThreadListener;

    public DownloadTask(Context context) {
        this.context = context;
    }

    public DownloadTask url(String url) {
        this.url = url;
        return this;
    }

    public DownloadTask name(String name) {
        this.name = name;
        return this;
    }

    public DownloadTask savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadTask onlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        return this;
    }

    public DownloadTask retryCount(int retryCount) {
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public DownloadTask mimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public DownloadTask backUpUrls(List<String> urls) {
        backUpUrls.clear();
        if (urls != null) {
            backUpUrls.addAll(urls);
        }
        return this;
    }

    public DownloadTask extraHeaders(List<HttpHeader> headers) {
        extraHeaders.clear();
        if (headers != null) {
            extraHeaders.addAll(headers);
        }
        return this;
    }

    /** Callbacks delivered on the main thread. */
    public DownloadTask mainThreadListener(AbsDownloadListener listener) {
        this.mainThreadListener = listener;
        return this;
    }

    /** Callbacks delivered on the download thread. */
    public DownloadTask subThreadListener(AbsDownloadListener listener) {
        this.subThreadListener = listener;
        return this;
    }

    /** Starts the download in the background; returns its id (same URL and target give the same id). */
    public int download() {
        return Downloader.getInstance(context).start(this);
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<String> getBackUpUrls() {
        return backUpUrls;
    }

    public List<HttpHeader> getExtraHeaders() {
        return extraHeaders;
    }

    public AbsDownloadListener getMainThreadListener() {
        return mainThreadListener;
    }

    public AbsDownloadListener getSubThreadListener() {
        return subThreadListener;
    }
}
