package com.bytedance.android.update.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.bytedance.android.update.BDUpdatePlugin;
import com.ss.android.agilelogger.ALog;

import java.io.File;

/**
 * desc   : apk安装相关
 */
public class ApkInstaller {

    private ApkInstaller() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 安装App
     *
     * @param file 文件
     */
    public static void installApp(Context context, File file) {
        ALog.d("ApkInstaller", "installApp");
        // A null or missing file returns silently without starting anything, so the caller gets no
        // signal that nothing happened.
        if (!isFileExists(file)) return;
        ALog.d("ApkInstaller", "installApp start install Activity");
        context.startActivity(getInstallAppIntent(context, file, true));
    }

    /**
     * 判断文件是否存在
     *
     * @param file 文件
     * @return {@code true}: 存在<br>{@code false}: 不存在
     */
    private static boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * 获取安装App的意图
     *
     * @param file     文件
     * @param isNewTask 是否开启新任务
     * @return intent
     */
    private static Intent getInstallAppIntent(Context context, final File file, final boolean isNewTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT < 24) {
            data = Uri.fromFile(file);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(context, BDUpdatePlugin.config()
                    .getFileProviderAuthority(), file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        return getIntent(intent, isNewTask);
    }

    private static Intent getIntent(Intent intent, boolean isNewTask) {
        return isNewTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }
}
