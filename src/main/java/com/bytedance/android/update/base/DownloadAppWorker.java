/*
 * Base for a background download job: run calls the subclass's downloadUpdate, checks the
 * resulting file with the FileChecker if one is set, and reports install-ready, unable-to-install
 * or an error through the DownloadAppCallback. setAppUpdater and setBaseUpdateInfo must be called
 * first. Every callback is posted to a Handler on the main looper, so a subclass may call
 * sendProgressMsg from the worker thread while the callback runs on the UI thread.
 */
package com.bytedance.android.update.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.model.BaseUpdateInfo;

import java.io.File;

/**
 * 开启一个线程用来下载应用安装包
 */

public abstract class DownloadAppWorker implements Runnable {

    private static final String TAG = "DownloadAppWorker";

    protected AppUpdater mAppUpdater;

    protected BaseUpdateInfo mBaseUpdateInfo;

    /**
     * Shared by all instances and created on first use; it is bound to the main looper, not to the
     * calling thread's looper.
     */
    private static Handler sMainHandler;

    public void setAppUpdater(AppUpdater appUpdater) {
        mAppUpdater = appUpdater;
    }

    public void setBaseUpdateInfo(BaseUpdateInfo baseUpdateInfo) {
        mBaseUpdateInfo = baseUpdateInfo;
    }

    @Override
    public void run() {
        try {
            if (mAppUpdater == null) {
                Log.d(TAG, "AppUpdater not set!");
                // Without an AppUpdater no callback can be reached, so the job ends with only a
                // log line.
                return;
            }
            File file = downloadUpdate(mBaseUpdateInfo);
            onResponse(file);
        } catch (RuntimeException e) {
            // Any RuntimeException from the download itself becomes an onError callback.
            sendErrorMsg(e);
        }
    }

    protected abstract File downloadUpdate(BaseUpdateInfo baseUpdateInfo) throws RuntimeException;

    private void onResponse(final File file) {
        try {
            FileChecker fileChecker = mAppUpdater.getFileChecker();
            // No FileChecker means any file is accepted as installable. A null file makes
            // getAbsolutePath throw, and the catch below reports that as an error.
            final boolean isAvailableFile = fileChecker == null || fileChecker.checkBeforeInstall(mAppUpdater.getContext(), file.getAbsolutePath(), mBaseUpdateInfo); // 可安装
            if (isAvailableFile) {
                sendAvailableInstallMsg(file, mBaseUpdateInfo);
            } else {
                sendUnableInstall();
            }
        } catch (RuntimeException e) {
            sendErrorMsg(e);
        }
    }

    private Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    private void sendAvailableInstallMsg(final File file, final BaseUpdateInfo baseUpdateInfo) {
        if (mAppUpdater.getDownloadAppCallback() == null) {
            Log.d(TAG, "DownloadAppCallback not set!");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the callback is read afresh when the task runs on the main
                // thread and may have been cleared since posting; the other senders repeat this
                // pattern.
                if (mAppUpdater.getDownloadAppCallback() == null) {
                    Log.d(TAG, "DownloadAppCallback not set!");
                    return;
                }
                mAppUpdater.getDownloadAppCallback().onAvailableInstall(file, baseUpdateInfo, mAppUpdater);
            }
        });
    }

    /**
     * 向使用者背景此包不为可安装档案,向使用者提升.
     */
    private void sendUnableInstall() {
        if (mAppUpdater.getDownloadAppCallback() == null) {
            Log.d(TAG, "DownloadAppCallback not set!");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mAppUpdater.getDownloadAppCallback() == null) {
                    Log.d(TAG, "DownloadAppCallback not set!");
                    return;
                }
                mAppUpdater.getDownloadAppCallback().onUnableInstall();
            }
        });
    }

    /**
     * Subclasses call this from downloadUpdate to report progress; the int is passed unchanged to
     * onProgress.
     */
    protected final void sendProgressMsg(final int progress, final BaseUpdateInfo baseUpdateInfo) {
        if (mAppUpdater.getDownloadAppCallback() == null) {
            Log.d(TAG, "DownloadAppCallback not set!");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mAppUpdater.getDownloadAppCallback() == null) {
                    Log.d(TAG, "DownloadAppCallback not set!");
                    return;
                }
                mAppUpdater.getDownloadAppCallback().onProgress(progress, baseUpdateInfo, mAppUpdater);
            }
        });
    }

    private void sendErrorMsg(final RuntimeException e) {
        // The trace is printed even when no callback is set to receive the error.
        e.printStackTrace();
        if (mAppUpdater.getDownloadAppCallback() == null) {
            Log.d(TAG, "DownloadAppCallback not set!");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mAppUpdater.getDownloadAppCallback() == null) {
                    Log.d(TAG, "DownloadAppCallback not set!");
                    return;
                }
                mAppUpdater.getDownloadAppCallback().onError(e);
            }
        });
    }
}
