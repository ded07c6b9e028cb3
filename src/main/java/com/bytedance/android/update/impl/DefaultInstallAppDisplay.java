package com.bytedance.android.update.impl;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.bytedance.android.update.base.InstallAppDisplay;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class DefaultInstallAppDisplay extends InstallAppDisplay {

    //安装通知
    @Override
    public Notification createInstallAppNotification(Context context, BaseUpdateInfo baseUpdateInfo) {
        NotificationCompat.Builder installMBuilder;
        installMBuilder = new NotificationCompat.Builder(context);
        installMBuilder.setContentTitle(baseUpdateInfo.getReleaseTitle())
                .setContentText("点击安装更新")
                .setAutoCancel(true);
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            installMBuilder.setSmallIcon(appInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return installMBuilder.build();
    }


}
