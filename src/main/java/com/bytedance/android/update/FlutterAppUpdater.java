/*
 * Links one Flutter request to the update pipeline. onResponse receives the check outcome, keeps
 * the AppUpdater and update info, and answers the pending Result with a JSON string, which is {}
 * when there is no update. onUserDownload then uses that stored state. It either starts a download
 * through UpdateTaskManager, or, when the file checker says no download is needed, checks the
 * existing file and passes it to the download callback. onUserDownload does nothing until
 * onResponse has stored both values.
 */
package com.bytedance.android.update;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bytedance.android.update.base.FileChecker;
import com.bytedance.android.update.impl.UpdateTaskManager;
import com.bytedance.android.update.model.BaseUpdateInfo;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import org.json.JSONObject;

public class FlutterAppUpdater {
    MethodChannel.Result result;
    AppUpdater appUpdater;
    BaseUpdateInfo baseUpdateInfo;
    Context mContext;

    public FlutterAppUpdater(Context context, MethodChannel.Result result) {
        this.result = result;
        mContext = context;
    }

    public void onUserDownload() {
        // Returns early before an update has been stored, or when no destination path is
        // configured.
        if (appUpdater == null || baseUpdateInfo == null) return;
        FileChecker fileChecker = appUpdater.getFileChecker();
        String destination = appUpdater.getDownloadDestination();
        if (destination == null || destination.isEmpty()) return;

        boolean isDownloadUpdate = true;

        // A false result from checkBeforeDownload skips the download; with no file checker, the
        // download always starts.
        if (fileChecker != null && !fileChecker.checkBeforeDownload(appUpdater.getContext(),
                appUpdater.getDownloadDestination(), baseUpdateInfo)) {
            isDownloadUpdate = false;
        }
        Log.d("FlutterAppUpdater","isDownloadUpdate :"+isDownloadUpdate);

        if (isDownloadUpdate) {
            UpdateTaskManager.getInstance().requestDownloadApp(baseUpdateInfo, appUpdater);
        } else {
            // This branch runs only when fileChecker is non-null, because a null checker keeps
            // isDownloadUpdate true. checkBeforeInstall then picks onAvailableInstall or
            // onUnableInstall, and a RuntimeException goes to onError.
            File file = new File(appUpdater.getDownloadDestination());
            try {
                boolean isCompleteDownload = fileChecker.checkBeforeInstall(appUpdater.getContext(),
                        file.getAbsolutePath(), baseUpdateInfo);
                Log.d("FlutterAppUpdater","isCompleteDownload :"+isCompleteDownload);

                if (isCompleteDownload) {
                    appUpdater.getDownloadAppCallback().onAvailableInstall(file, baseUpdateInfo, appUpdater);
                } else {
                    appUpdater.getDownloadAppCallback().onUnableInstall();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                appUpdater.getDownloadAppCallback().onError(e);
            }
        }
    }

    public void onResponse(boolean hasUpdate, AppUpdater appUpdater, BaseUpdateInfo baseUpdateInfo) {
        JSONObject flutterUpdateInfo = new JSONObject();
        this.appUpdater = appUpdater;
        // appUpdater is stored in either case, but baseUpdateInfo only when there is an update.
        // After a no-update response it stays null, and onUserDownload returns early.
        if (hasUpdate) {
            this.baseUpdateInfo = baseUpdateInfo;
            try {
                // Example reply:
                // {"title":"New","content":"Fixes","version":"2.1.0","forceUpdate":1}. "version"
                // holds versionName, which is filled from real_version_name.
                flutterUpdateInfo.put("title", baseUpdateInfo.getReleaseTitle());
                flutterUpdateInfo.put("content", baseUpdateInfo.getReleaseNotes());
                flutterUpdateInfo.put("version", baseUpdateInfo.versionName);
                flutterUpdateInfo.put("forceUpdate", baseUpdateInfo.forceUpdate);
                onResult(flutterUpdateInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onResult(flutterUpdateInfo);
        }

    }

    private void onResult(final JSONObject data) {
        // The reply is posted to the main looper because Flutter Result methods must be called on
        // the platform main thread.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                result.success(data.toString());
            }
        });
    }
}
