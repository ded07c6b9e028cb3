/*
 * A process-wide singleton that starts update work on new background threads. For a version check
 * it uses the worker held by the AppUpdater; for a download it creates a fresh worker by
 * reflection on each request. Each worker is given the updater, and for downloads the update info,
 * before its thread starts.
 */
package com.bytedance.android.update.impl;

import android.util.Log;

import com.bytedance.android.update.AppUpdater;
import com.bytedance.android.update.base.CheckVersionWorker;
import com.bytedance.android.update.base.DownloadAppWorker;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class UpdateTaskManager {

    private static final String TAG = "UpdateTaskManager";

    public static UpdateTaskManager getInstance() {
        return SingletonHolder.instance;
    }

    public void requestCheckVersion(AppUpdater appUpdater) {
        CheckVersionWorker checkVersionWorker = appUpdater.getCheckVersionWorker();
        // The same check worker object is reused across calls, and its updater reference is reset
        // each time.
        checkVersionWorker.setAppUpdater(appUpdater);
        new Thread(checkVersionWorker).start();
    }

    public void requestDownloadApp(BaseUpdateInfo baseUpdateInfo, AppUpdater appUpdater) {
        if(appUpdater.getDownloadAppCallback() == null) {
            Log.d(TAG, "DownloadAppCallback not set!");
            return;
        }
        // Runs on the calling thread before any download thread exists; without a callback nothing
        // is downloaded.
        appUpdater.getDownloadAppCallback().onStart();

        try {
            // Each download gets a new worker built through the class's no-argument constructor.
            // Instantiation failures are only printed, and no callback error event is raised.
            DownloadAppWorker downloadAppWorker = (DownloadAppWorker) appUpdater.getDownloadAppWorker().newInstance();
            downloadAppWorker.setBaseUpdateInfo(baseUpdateInfo);
            downloadAppWorker.setAppUpdater(appUpdater);
            new Thread(downloadAppWorker).start();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }



    /**
     * The holder class is loaded, and the instance built, on the first getInstance call, which
     * gives lazy initialisation guarded by class loading.
     */
    private static class SingletonHolder {
        private static UpdateTaskManager instance = new UpdateTaskManager();
    }

    private UpdateTaskManager() {
    }
}
