package com.ss.android.saveu.plugin;

/** Asked before a download starts; true stops it. */
public interface DownloadInterceptor {
    boolean intercept();
}
