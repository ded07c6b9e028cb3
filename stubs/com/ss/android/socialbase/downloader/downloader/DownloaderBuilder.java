/*
 * Stand-in for the socialbase downloader SDK (not the vendor's code): global settings given to
 * Downloader.init (the context, and how many downloads run at once).
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

public class DownloaderBuilder {
    final Context context;
    int maxParallel = 3;

    public DownloaderBuilder(Context context) {
        this.context = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public DownloaderBuilder maxParallel(int maxParallel) {
        this.maxParallel = Math.max(1, maxParallel);
        return this;
    }
}
