/*
 * Copies bytes between streams and into files; both copyFile overloads hand an opened stream to
 * write, which makes missing folders, fills a temporary sibling file and only then moves it onto
 * the target, while closeSilently swallows close errors.
 */
package com.bytedance.frameworks.plugin.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Stream and file copying of the plugin framework. */
public final class IOUtils {
    private IOUtils() {
    }

    /** Copies the file, making the target's folders; the target is written through a temporary file. */
    public static void copyFile(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            write(in, new File(to));
        }
    }

    public static void copyFile(ZipFile zip, ZipEntry entry, File to) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            write(in, to);
        }
    }

    private static void write(InputStream in, File to) throws IOException {
        File dir = to.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // The temporary file sits beside the target, so a/b.so is written first as a/b.so.tmp, and
        // a leftover one is overwritten.
        File tmp = new File(to.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            copyStream(in, out);
        }
        // && binds tighter than ||, so failing to remove an existing target, or failing the
        // rename, discards the temporary file and throws.
        if (to.exists() && !to.delete() || !tmp.renameTo(to)) {
            tmp.delete();
            throw new IOException("cannot write " + to);
        }
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        // The loop stops when read returns -1 at end of stream, or 0; neither stream is closed
        // here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException | RuntimeException ignored) {
                // nothing to do
            }
        }
    }
}
