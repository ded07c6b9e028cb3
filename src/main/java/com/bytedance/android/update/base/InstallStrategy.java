/*
 * Installs a downloaded APK after making sure the app may install packages. From API 26 on, the
 * user must allow unknown sources for this app: if already allowed it installs at once; from an
 * Activity it asks through PermissionsManager and installs on grant; from any other context it
 * opens the system settings page. Below API 26 it installs directly.
 */
package com.bytedance.android.update.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.bytedance.android.update.utils.ApkInstaller;
import com.ss.android.agilelogger.ALog;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;

import java.io.File;

/**
 * 应用安装策略
 */

public class InstallStrategy {
    private static final String TAG = "InstallStrategy";
    /**
     * Request code passed to startActivityForResult when opening the unknown-sources settings, so
     * the Activity's onActivityResult can recognize the return.
     */
    public static final int REQUEST_CODE_OREO_INSTALL_APP = 1123;

    /**
     * 安装应用
     */
    public void installApk(Context context, String filePath) {
        final File file = new File(filePath);
        ALog.d(TAG,"InstallStrategy installApk filePath：" +filePath);
        ALog.d(TAG,"InstallStrategy installApk context：" +context);
        if (Build.VERSION.SDK_INT >= 26) {
            PackageManager packageManager = context.getPackageManager();
            // canRequestPackageInstalls exists only from API 26, which is why the version check
            // comes first.
            boolean hasInstallPermission = packageManager.canRequestPackageInstalls();
            ALog.d(TAG,"InstallStrategy installApk hasInstallPermission：" + hasInstallPermission);
            if (hasInstallPermission) {
                ApkInstaller.installApp(context, file);
            } else if(context instanceof Activity){
                PermissionsManager permissionsManager = PermissionsManager.getInstance();
                // The hasPermission result is only logged; it does not steer the request below.
                ALog.d(TAG,"InstallStrategy installApk PermissionsManager check hasPermission xxx：" + permissionsManager.hasPermission((Activity) context, Manifest.permission.REQUEST_INSTALL_PACKAGES));
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(((Activity) context),
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                ALog.d(TAG,"InstallStrategy onGranted");
                                ApkInstaller.installApp(context, file);
                            }
                            @Override
                            public void onDenied(String permission) {
                                ALog.d(TAG,"InstallStrategy super text onDenied");
                                Toast.makeText(context, "请授权应用安装所需权限，否则无法进行应用更新！", Toast.LENGTH_LONG).show();
                                // On denial the user sees a toast asking for the permission and is
                                // taken to the settings page; the install is not started again
                                // here.
                                startInstallPermissionSettingActivity((Activity) context,filePath);
                            }
                        });
            } else {
                Toast.makeText(context, "请授权应用安装所需权限，否则无法进行应用更新！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                // Starting an Activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            ALog.d(TAG,"InstallStrategy installApk installApp");
            ApkInstaller.installApp(context, file);
        }
    }

    @TargetApi(26)
    private void startInstallPermissionSettingActivity(Activity activity,String filePath) {
        // The package: URI opens the settings page for this app specifically.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_OREO_INSTALL_APP);
    }

}
