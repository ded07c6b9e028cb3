/*
 * Carries the details of an available update: the download URL, the latest version code and name,
 * the release title and notes, and an expected MD5 digest as hex text. The private fields are
 * reached through plain getters and setters, while the four public fields are read and written
 * directly. No setter checks or converts its input.
 */
package com.bytedance.android.update.model;

public class BaseUpdateInfo {
    private String mFileDownloadUrl;

    /**
     * Stays 0 until set. ApkInfoUtil reports an unknown version as -1, so an unset value here
     * still compares above that.
     */
    private int mLatestVersionCode;
    private String mLatestVersionName;
    private String mReleaseTitle;
    private String mReleaseNotes;
    private String mHexMD5;
    public String verboseName;
    public String versionName;
    public int preDownload;
    public int forceUpdate;

    public String getFileDownloadUrl() {
        return mFileDownloadUrl;
    }

    public void setFileDownloadUrl(String mFileDownloadUrl) {
        this.mFileDownloadUrl = mFileDownloadUrl;
    }

    public int getLatestVersionCode() {
        return mLatestVersionCode;
    }

    public void setLatestVersionCode(int mLatestVersionCode) {
        this.mLatestVersionCode = mLatestVersionCode;
    }

    public String getLatestVersionName() {
        return mLatestVersionName;
    }

    public void setLatestVersionName(String mLatestVersionName) {
        this.mLatestVersionName = mLatestVersionName;
    }

    public String getReleaseTitle() {
        return mReleaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.mReleaseTitle = releaseTitle;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.mReleaseNotes = releaseNotes;
    }

    public String getHexMD5() {
        return mHexMD5;
    }

    public void setHexMD5(String hexMD5) {
        this.mHexMD5 = hexMD5;
    }

}
