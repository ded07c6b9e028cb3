/*
 * Stand-in for com.bytedance.common.utility.io.FileUtils (common-utility SDK, not the vendor's
 * code): file-system helpers.
 */
package com.bytedance.common.utility.io;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes everything inside the directory, keeping the directory itself. */
    public static void clearDir(String dirPath) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return;
        }
        if (!dir.isDirectory()) {
            throw new IOException(dirPath + " is not a directory");
        }
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("cannot list " + dirPath);
        }
        for (File child : children) {
            deleteTree(child);
        }
    }

    static void deleteTree(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** Writes the whole stream to dir/name (dir created when missing); false when anything fails. */
    public static boolean saveInputStream(java.io.InputStream in, String dir, String name) {
        if (in == null || dir == null || name == null) {
            return false;
        }
        File d = new File(dir);
        if (!d.isDirectory() && !d.mkdirs()) {
            return false;
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(d, name))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
