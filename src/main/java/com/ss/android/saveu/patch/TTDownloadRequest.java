/*
 * Describes one file download, built with a Builder whose setters each set one field and return
 * the builder for chaining. build copies every field into a new request. Fields that are never set
 * keep Java defaults: null strings, version 0, size limit 0 and wifiOnly false.
 */
package com.ss.android.saveu.patch;

/**
 * One file to fetch for a {@link TTDownloader}: where it comes from, where it goes, the md5 it must
 * have, its version, a size limit in bytes (0 = none) and whether it may only use wifi.
 */
public class TTDownloadRequest {
    public String mUrl;
    public String mFileDir;
    public String mFileName;
    public String mMd5;
    public int mVersionCode;
    /**
     * Byte cap checked by TTDownloader, where 0 or less means no limit.
     */
    public long mMaxLimited;
    public boolean mWifiOnly;

    private TTDownloadRequest(Builder builder) {
        mUrl = builder.mUrl;
        mFileDir = builder.mFileDir;
        mFileName = builder.mFileName;
        mMd5 = builder.mMd5;
        mVersionCode = builder.mVersionCode;
        mMaxLimited = builder.mMaxLimited;
        mWifiOnly = builder.mWifiOnly;
    }

    public static class Builder {
        private String mUrl;
        private String mFileDir;
        private String mFileName;
        private String mMd5;
        private int mVersionCode;
        private long mMaxLimited;
        private boolean mWifiOnly;

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setFileDir(String fileDir) {
            mFileDir = fileDir;
            return this;
        }

        public Builder setFileName(String fileName) {
            mFileName = fileName;
            return this;
        }

        public Builder setMd5(String md5) {
            mMd5 = md5;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            mVersionCode = versionCode;
            return this;
        }

        /**
         * The setter name is kept as it stands, and it fills mMaxLimited.
         */
        public Builder setmMaxLimited(long maxLimited) {
            mMaxLimited = maxLimited;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            mWifiOnly = wifiOnly;
            return this;
        }

        public TTDownloadRequest build() {
            return new TTDownloadRequest(this);
        }
    }

    @Override
    public String toString() {
        // The size limit and the wifi flag are not part of this text.
        return "TTDownloadRequest{" + mUrl + " -> " + mFileDir + "/" + mFileName + ", md5=" + mMd5
                + ", versionCode=" + mVersionCode + "}";
    }
}
