/*
 * Holds one fixed set of update parts, assembled by Builder. update() passes this object to
 * UpdateTaskManager.requestCheckVersion, and the task code then reads each part through the
 * getters. Any setter left uncalled leaves its part null, and the matching getter then returns
 * null. The default setup in AppUpdateHelper, for instance, never sets the display strategy or the
 * install display.
 */
package com.bytedance.android.update;

import android.content.Context;

import com.bytedance.android.update.base.CheckVersionWorker;
import com.bytedance.android.update.base.DisplayStrategy;
import com.bytedance.android.update.base.DownloadAppCallback;
import com.bytedance.android.update.base.DownloadAppDisplay;
import com.bytedance.android.update.base.DownloadAppWorker;
import com.bytedance.android.update.base.FileChecker;
import com.bytedance.android.update.base.InstallAppDisplay;
import com.bytedance.android.update.base.InstallStrategy;
import com.bytedance.android.update.base.UpdateChecker;
import com.bytedance.android.update.base.UpdateInfoParser;
import com.bytedance.android.update.impl.UpdateTaskManager;
import com.bytedance.android.update.model.BaseRequestInfo;

/**
 * 应用更新器。
 *
 */
public class AppUpdater {
    /**
     * All fields are final and set only in the constructor, so an AppUpdater never changes after
     * build; a different configuration needs a new Builder.
     */
    private final Context mContext;
    private final DisplayStrategy mDisplayStrategy;
    private final BaseRequestInfo mBaseRequestInfo;
    private final CheckVersionWorker mCheckVersionWorker;
    private final FlutterAppUpdater mFlutterAppUpdater;
    private final UpdateInfoParser mUpdateInfoParser;

    private final UpdateChecker mUpdateChecker;

    private final String mDownloadDestination;
    /**
     * The download worker is kept as a Class rather than an instance, so an instance has to be
     * created wherever the download runs.
     */
    private final Class<? extends DownloadAppWorker> mDownloadAppWorker;
    private final DownloadAppCallback mDownloadAppCallback;
    private final DownloadAppDisplay mDownloadAppDisplay;

    private final FileChecker mFileChecker;
    private final InstallStrategy mInstallStrategy;
    private final InstallAppDisplay mInstallAppDisplay;

    /**
     * Private, so Builder.build is the only way to construct one. Values are copied one by one, so
     * later setter calls on the same Builder do not reach an AppUpdater that is already built.
     */
    private AppUpdater(Builder builder) {
        mContext = builder.mContext;
        mDisplayStrategy = builder.mDisplayStrategy;
        mBaseRequestInfo = builder.mBaseRequestInfo;
        mCheckVersionWorker = builder.mCheckVersionWorker;
        mFlutterAppUpdater = builder.mFlutterAppUpdater;
        mUpdateInfoParser = builder.mUpdateInfoParser;
        mUpdateChecker = builder.mUpdateChecker;
        mDownloadDestination = builder.mDownloadDestination;
        mDownloadAppWorker = builder.mDownloadAppWorker;
        mDownloadAppCallback = builder.mDownloadAppCallback;
        mDownloadAppDisplay = builder.mDownloadAppDisplay;
        mFileChecker = builder.mFileChecker;
        mInstallStrategy = builder.mInstallStrategy;
        mInstallAppDisplay = builder.mInstallAppDisplay;
    }

    public Context getContext() {
        return mContext;
    }

    public DisplayStrategy getDisplayStrategy() {
        return mDisplayStrategy;
    }

    public BaseRequestInfo getBaseRequestInfo() {
        return mBaseRequestInfo;
    }

    public CheckVersionWorker getCheckVersionWorker() {
        return mCheckVersionWorker;
    }

    /**
     * Returns null when Builder.setFlutterAppUpdater was never called.
     */
    public FlutterAppUpdater getFlutterAppUpdater(){return mFlutterAppUpdater;}

    public UpdateInfoParser getUpdateInfoParser() {
        return mUpdateInfoParser;
    }

    public UpdateChecker getUpdateChecker() {
        return mUpdateChecker;
    }

    public String getDownloadDestination() {
        return mDownloadDestination;
    }

    public Class<? extends DownloadAppWorker> getDownloadAppWorker() {
        return mDownloadAppWorker;
    }

    public DownloadAppCallback getDownloadAppCallback() {
        return mDownloadAppCallback;
    }

    public DownloadAppDisplay getDownloadAppDisplay() {
        return mDownloadAppDisplay;
    }

    public FileChecker getFileChecker() {
        return mFileChecker;
    }

    public InstallStrategy getInstallStrategy() {
        return mInstallStrategy;
    }

    public InstallAppDisplay getInstallAppDisplay() {
        return mInstallAppDisplay;
    }

    /**
     * Only starts the version check; everything after that is driven by UpdateTaskManager.
     */
    public void update() {
        UpdateTaskManager.getInstance().requestCheckVersion(this);
    }

    /**
     * Setters can be called in any order and more than once, and the last value wins. Only the
     * context is required, through the constructor, and build does no validation.
     */
    public static class Builder {
        private Context mContext;

        private DisplayStrategy mDisplayStrategy;
        private BaseRequestInfo mBaseRequestInfo;
        private CheckVersionWorker mCheckVersionWorker;
        private FlutterAppUpdater mFlutterAppUpdater;
        private UpdateInfoParser mUpdateInfoParser;

        private UpdateChecker mUpdateChecker;

        private String mDownloadDestination;
        private Class<? extends DownloadAppWorker> mDownloadAppWorker;
        private DownloadAppCallback mDownloadAppCallback;
        private DownloadAppDisplay mDownloadAppDisplay;

        private FileChecker mFileChecker;
        private InstallStrategy mInstallStrategy;
        private InstallAppDisplay mInstallAppDisplay;

        /**
         * The context is stored as given, so an Activity passed here stays referenced for as long
         * as the built AppUpdater does.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder setDisplayStrategy(DisplayStrategy displayStrategy) {
            mDisplayStrategy = displayStrategy;
            return this;
        }

        public Builder setBaseRequestInfo(BaseRequestInfo baseRequestInfo) {
            mBaseRequestInfo = baseRequestInfo;
            return this;
        }

        public Builder setCheckVersionWorker(CheckVersionWorker checkVersionWorker) {
            mCheckVersionWorker = checkVersionWorker;
            return this;
        }

        public Builder setUpdateInfoParser(UpdateInfoParser updateInfoParser) {
            mUpdateInfoParser = updateInfoParser;
            return this;
        }

        public Builder setUpdateChecker(UpdateChecker updateChecker) {
            this.mUpdateChecker = updateChecker;
            return this;
        }

        public Builder setDownloadDestination(String destination) {
            mDownloadDestination = destination;
            return this;
        }

        public Builder setDownloadAppWorker(Class<? extends DownloadAppWorker> downloadAppWorker) {
            mDownloadAppWorker = downloadAppWorker;
            return this;
        }

        public Builder setDownloadAppCallback(DownloadAppCallback downloadAppCallback) {
            mDownloadAppCallback = downloadAppCallback;
            return this;
        }

        public Builder setDownloadAppDisplay(DownloadAppDisplay downloadAppDisplay) {
            mDownloadAppDisplay = downloadAppDisplay;
            return this;
        }

        public Builder setFileChecker(FileChecker fileChecker) {
            mFileChecker = fileChecker;
            return this;
        }

        public Builder setInstallAppDisplay(InstallAppDisplay installAppDisplay) {
            mInstallAppDisplay = installAppDisplay;
            return this;
        }

        public Builder setInstallStrategy(InstallStrategy installStrategy) {
            mInstallStrategy = installStrategy;
            return this;
        }

        public Builder setFlutterAppUpdater(FlutterAppUpdater flutterAppUpdater){
            mFlutterAppUpdater = flutterAppUpdater;
            return this;
        }

        /**
         * Each build returns a separate AppUpdater that shares the part objects held by this
         * Builder.
         */
        public AppUpdater build() {
            return new AppUpdater(this);
        }
    }
}
