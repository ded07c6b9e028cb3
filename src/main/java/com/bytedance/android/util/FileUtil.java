package com.bytedance.android.util;

import java.io.File;

/**
 * File helpers for the image module.
 */
public class FileUtil {

    /**
     * Bytes held by a file, or by every file under a folder; 0 for a missing path.
     */
    public static long getFileOrFolderSize(String path) {
        if (path == null) {
            return 0;
        }
        return sizeOf(new File(path));
    }

    private static long sizeOf(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                size += sizeOf(c);
            }
        }
        return size;
    }
}
