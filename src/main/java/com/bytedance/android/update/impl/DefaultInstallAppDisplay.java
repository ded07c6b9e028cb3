/*
 * Builds the tap-to-install notification. On Android 8.0 and later it first registers the
 * "install_app" channel at default importance. The notification takes the release title as its
 * title and the app's own icon as its small icon, and it clears itself when tapped.
 */
package com.bytedance.android.update.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bytedance.android.update.base.InstallAppDisplay;
import com.bytedance.android.update.model.BaseUpdateInfo;

public class DefaultInstallAppDisplay extends InstallAppDisplay {

    /**
     * Separate from the low-importance "update" channel used for progress, so the install prompt
     * gets default importance.
     */
    private static final String INSTALL_CHANNEL_ID = "install_app";

    //安装通知
    @Override
    public Notification createInstallAppNotification(Context context, BaseUpdateInfo baseUpdateInfo) {
        NotificationCompat.Builder installMBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(INSTALL_CHANNEL_ID, "安装更新", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        installMBuilder = new NotificationCompat.Builder(context, INSTALL_CHANNEL_ID);
        installMBuilder.setContentTitle(baseUpdateInfo.getReleaseTitle())
                .setContentText("点击安装更新")
                .setAutoCancel(true);
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // If the package lookup fails, the small icon stays unset and the exception is only
            // printed.
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            installMBuilder.setSmallIcon(appInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return installMBuilder.build();
    }


}
