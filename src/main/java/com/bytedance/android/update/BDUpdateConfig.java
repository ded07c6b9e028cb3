/*
 * Holds plugin-wide settings through chainable setters: the download notification title and
 * drawable, the FileProvider authority and the active-check interval. A field keeps its default
 * unless its setter is called.
 */
package com.bytedance.android.update;

public class BDUpdateConfig {

    private String notificationTitle = "正在下载最新版本";
    private int notificationDrawable = 0;
    private String fileProviderAuthority = "";
    /**
     * Defaults to one day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
     */
    private long activeCheckDuration = 1000L * 60 * 60 * 24;

    /**
     * Each setter returns this, so calls can be chained after new BDUpdateConfig().
     */
    public BDUpdateConfig setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        return this;
    }

    public BDUpdateConfig setNotificationDrawable(int drawable) {
        this.notificationDrawable = drawable;
        return this;
    }

    public BDUpdateConfig setFileProviderAuthority(String fileProviderAuthority) {
        this.fileProviderAuthority = fileProviderAuthority;
        return this;
    }

    public BDUpdateConfig setActiveCheckDuration(long activeCheckDuration) {
        this.activeCheckDuration = activeCheckDuration;
        return this;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public int getNotificationDrawable() {
        return notificationDrawable;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    public long getActiveCheckDuration() {
        return activeCheckDuration;
    }
}
