/* Stand-in for ALog's config: the log folder and the size limits of a shard and of the folder. */
package com.ss.android.agilelogger;

import android.content.Context;

import java.io.File;

/**
 * Holds the fixed settings ALog reads. If no folder is set, it logs to "alog" under the app's
 * files dir.
 */
public class ALogConfig {
    private final Context mContext;
    private final String mLogDirPath;
    private final int mMaxDirSize;
    private final int mPerSize;
    private final int mLevel;

    ALogConfig(Builder b) {
        mContext = b.context;
        mLogDirPath = b.dir != null ? b.dir : new File(b.context.getFilesDir(), "alog").getAbsolutePath();
        mMaxDirSize = b.maxDirSize;
        mPerSize = b.perSize;
        mLevel = b.level;
    }

    public Context getContext() { return mContext; }
    public String getLogDirPath() { return mLogDirPath; }
    public int getMaxDirSize() { return mMaxDirSize; }
    public int getPerSize() { return mPerSize; }
    /** The lowest level written, as android.util.Log's values. */
    public int getLevel() { return mLevel; }

    public static class Builder {
        final Context context;
        String dir;
        int maxDirSize = 20 * 1024 * 1024;
        int perSize = 2 * 1024 * 1024;
        int level = android.util.Log.VERBOSE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLogDirPath(String path) { dir = path; return this; }
        public Builder setMaxDirSize(int size) { maxDirSize = size; return this; }
        public Builder setPerSize(int size) { perSize = size; return this; }
        public Builder setLevel(int level) { this.level = level; return this; }
        public ALogConfig build() { return new ALogConfig(this); }
    }
}
