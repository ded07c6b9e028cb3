package com.bytedance.frameworks.plugin.util;

import java.io.File;

/** File helpers of the plugin framework. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the file, or the folder with everything in it; a missing path is fine. */
    public static boolean deleteDir(String path) {
        return path != null && deleteDir(new File(path));
    }

    public static boolean deleteDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        return file.delete();
    }
}
