/*
 * Installs a plugin APK through the plugin framework's package manager on a background thread, and
 * removes an installed plugin together with its files in the plugin download directory. Both
 * operations catch every exception and only log it, so callers get no failure signal back.
 */
package com.ss.android.saveu;

import android.content.Context;

import com.bytedance.common.utility.Logger;
import com.bytedance.frameworks.plugin.core.PluginContext;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;

import java.io.File;

public class MiraUtils {
    public static final String TAG = MiraUtils.class.getSimpleName();

    public static String getPluginDownloadPath() {
        return PluginContext.getDownloadDir();
    }

    /**
     * mira安装插件
     */
    public static void installPlugin(final Context context, final String packageName, final String apkPath) {
        // Installation runs on its own thread, so installPlugin returns at once and the caller
        // learns nothing about the outcome.
        Thread miraInstall = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Code -1 is reported before installing; afterwards a manager result of 1 is
                    // reported as 0, and any other result is passed on unchanged.
                    callBack(context, packageName, -1);
                    int installRet = PluginPackageManager.installPackage(apkPath, true, 0);
                    if (installRet == 1) {
                        callBack(context, packageName, 0);
                    } else {
                        callBack(context, packageName, installRet);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "catch", e);
                }
            }
        });
        miraInstall.start();
    }

    private static void callBack(Context context, String packageName, int code) {
    }

    /**
     * mira删除插件
     */
    public static void deletePlugin(String packageName) {
        try {
            PluginPackageManager.deletePackage(packageName, 0);
            File pluginDowanloadDir = new File(getPluginDownloadPath());
            File[] files = pluginDowanloadDir.listFiles();
            // Matching is by substring, so every file whose name contains the package name is
            // deleted; for example "com.a.b" also matches "com.a.bc_2.apk".
            for(File f : files) {
                if(f.getName().contains(packageName)) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "catch", e);
        }
    }

}
