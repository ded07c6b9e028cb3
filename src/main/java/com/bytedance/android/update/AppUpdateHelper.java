/*
 * Builds the default update pipeline and starts it. checkAppUpdate builds an AppUpdater through
 * getDefaultAppUpdater and calls update, which hands it to UpdateTaskManager for the version
 * check. The builder wires in a version-check request, a parser that turns the JSON response into
 * a BaseUpdateInfo, and an update checker chosen by isActive. It also adds the download,
 * file-check and install parts, plus the FlutterAppUpdater that reports back to Dart.
 * getDefaultApkPath gives the fixed APK download path, and BDUpdatePlugin calls it again to find
 * that file for installing.
 */
package com.bytedance.android.update;

import android.content.Context;

import com.bytedance.android.update.base.CheckVersionWorker;
import com.bytedance.android.update.base.InstallStrategy;
import com.bytedance.android.update.base.UpdateInfoParser;
import com.bytedance.android.update.impl.ActiveUpdateChecker;
import com.bytedance.android.update.impl.DefaultDownloadAppCallback;
import com.bytedance.android.update.impl.DefaultDownloadAppDisplay;
import com.bytedance.android.update.impl.DefaultDownloadAppWorker;
import com.bytedance.android.update.impl.DefaultFileChecker;
import com.bytedance.android.update.impl.DefaultUpdateChecker;
import com.bytedance.android.update.model.BaseRequestInfo;
import com.bytedance.android.update.model.BaseUpdateInfo;
import com.bytedance.article.common.monitor.stack.ExceptionMonitor;
import com.ss.android.agilelogger.ALog;
import com.ss.android.common.applog.NetUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用更新帮助类。
 *
 */
public class AppUpdateHelper {
    private static final String TAG = "AppUpdateHelper";
    /**
     * Throwing here stops even reflective construction; the class holds only static helpers.
     */
    private AppUpdateHelper() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 检查应用更新
     *
     * @param context 上下文
     * @param isActive 是否为主动更新
     */
    public static void checkAppUpdate(Context context, boolean isActive,FlutterAppUpdater flutterAppUpdater) {
        AppUpdater appUpdater = getDefaultAppUpdater(context, isActive,flutterAppUpdater);
        appUpdater.update();
    }

    /**
     * Each call builds a new AppUpdater with new parts; only the FlutterAppUpdater passed in is
     * shared with the caller.
     */
    public static AppUpdater getDefaultAppUpdater(Context context, boolean isActive,FlutterAppUpdater flutterAppUpdater){
        return new AppUpdater.Builder(context)
                .setBaseRequestInfo(new BaseRequestInfo()
                        .setUrl(NetUtil.addCommonParams("https://update.example/check_version/v6/", false)))
                .setCheckVersionWorker(new CheckVersionWorker())
                .setUpdateInfoParser(new UpdateInfoParser() {
                    // Returns null when the response is not valid JSON or has no "data" object.
                    // Missing fields inside "data" become the empty string from optString or 0
                    // from optInt, not errors. For example, {"data":{"tip_version_code":12}} gives
                    // latest version code 12, forceUpdate and preDownload 0, and empty strings
                    // everywhere else.
                    @Override
                    public BaseUpdateInfo parse(String response) throws RuntimeException {
                        JSONObject jsonObject = null;
                        try {
                            // A parse failure leaves jsonObject null, and the null check below
                            // turns that into a null result instead of an exception.
                            jsonObject = new JSONObject(response);
                            ALog.d(TAG,"res:"+response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ExceptionMonitor.ensureNotReachHere(e);
                        }

                        if (jsonObject == null) {
                            return null;
                        } else {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data == null) {
                                return null;
                            } else {
                                BaseUpdateInfo baseUpdateInfo = new BaseUpdateInfo();
                                baseUpdateInfo.setFileDownloadUrl(data.optString("download_url"));
                                baseUpdateInfo.setLatestVersionCode(data.optInt("tip_version_code"));
                                baseUpdateInfo.setLatestVersionName(data.optString("tip_version_name"));
                                baseUpdateInfo.setReleaseTitle(data.optString("title"));
                                baseUpdateInfo.setReleaseNotes(data.optString("whats_new"));
                                // These four values are set as public fields, not through setters.
                                // versionName comes from "real_version_name", while
                                // "tip_version_name" fills the latest version name.
                                baseUpdateInfo.forceUpdate = data.optInt("force_update");
                                baseUpdateInfo.preDownload = data.optInt("pre_download");
                                baseUpdateInfo.verboseName = data.optString("verbose_name");
                                baseUpdateInfo.versionName = data.optString("real_version_name");
                                baseUpdateInfo.setHexMD5(data.optString("md5"));
                                return baseUpdateInfo;
                            }
                        }
                    }
                })
                .setUpdateChecker(isActive ? new ActiveUpdateChecker(context) : new DefaultUpdateChecker())
                .setDownloadDestination(getDefaultApkPath(context))
                .setDownloadAppWorker(DefaultDownloadAppWorker.class)
                .setDownloadAppCallback(new DefaultDownloadAppCallback(context))
                .setDownloadAppDisplay(new DefaultDownloadAppDisplay())
                .setFileChecker(new DefaultFileChecker())
                .setInstallStrategy(new InstallStrategy())
                .setFlutterAppUpdater(flutterAppUpdater)
                .build();
    }

    public static String getDefaultApkPath(@NotNull Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable; the internal
        // cache directory is then used instead, and the flag records that choice.
        File dir = context.getExternalFilesDir("");
        boolean useNoSandboxPath = false;
        if (dir == null) {
            useNoSandboxPath = true;
            dir = context.getCacheDir();
        }

        // The file name is fixed, so each download writes the same update.apk, and any later call
        // to this method finds the same path.
        String apkPath = dir.getAbsolutePath() + "/update.apk";
        if (useNoSandboxPath) {
            Process process = null;
            try {
                // Only on the cache-directory path is the file made readable to other users with
                // chmod 644 (owner read/write, others read-only).
                process = Runtime.getRuntime().exec("chmod 644 " + apkPath);
                process.waitFor();
            } catch (IOException e) {
                ALog.e(TAG,e);
                ExceptionMonitor.ensureNotReachHere(e);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up still see the interruption;
                // the path is returned either way.
                Thread.currentThread().interrupt();
            } finally {
                if (process != null) {
                    // The shell process is destroyed in every outcome, including after a failed
                    // waitFor.
                    process.destroy();
                }
            }
        }

        return apkPath;
    }
}
