/*
 * Builds the directories for downloaded, installed and pending-install plugin packages under the
 * app's internal files directory, creating them on demand, and names package zip files from plugin
 * name and version. Each directory getter creates its directory before returning the path, so
 * callers can write into it directly.
 */
package com.bytedance.flutter.dynamicart.util;

import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.manage.KernelApp;

import java.io.File;

public class PathUtils {
    private static final String FLUTTER_DOWNLOAD_DIR_NAME = ".flutter_downloaded";
    private static final String FLUTTER_INSTALL_DIR_NAME = ".flutter_installed";
    private static final String FLUTTER_PENDING_INSTALL_DIR_NAME = ".flutter_pending_install";

    /**
     * Returns null only for a null file; an existing directory is returned unchanged.
     */
    private static String ensureDirExists(File file) {
        if (file != null) {
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getPath();
        }
        return null;
    }

    public static String getInstallDirPath() {
        File installedFilesDir = new File(Dynamicart.getContext().getFilesDir(), FLUTTER_INSTALL_DIR_NAME);
        String path = ensureDirExists(installedFilesDir);
        return path;
    }

    public static String getPendingInstallDirPath() {
        File installedFilesDir = new File(Dynamicart.getContext().getFilesDir(), FLUTTER_PENDING_INSTALL_DIR_NAME);
        String path = ensureDirExists(installedFilesDir);
        return path;
    }

    public static File getInstalledPackageFile(KernelApp app) {
        String zipName = getPackageFileName(app.getPluginName(), app.getPluginVersion());

        return new File(getInstallDirPath(), zipName);
    }

    public static String getDownloadDirPath() {
        File downloadedFilesDir = new File(Dynamicart.getContext().getFilesDir(), FLUTTER_DOWNLOAD_DIR_NAME);
        String path = ensureDirExists(downloadedFilesDir);
        return path;
    }

    /**
     * Joins name and version with an underscore, so ("demo", 3) gives "demo_3.zip";
     * getInstalledPackageFile places that name inside the install directory.
     */
    public static String getPackageFileName(String packageName, int versionCode) {
        String zipName = String.format("%s_%s.zip", packageName, versionCode);
        return zipName;
    }

}
