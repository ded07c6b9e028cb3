/*
 * Copies each secondary dex of a plugin apk into its own single-entry zip and returns those zips
 * in dex order. load decides between reusing earlier output and extracting again by comparing a
 * stamp of the apk with the one saved under the package name in the "plugin_multidex" preferences.
 * existing confirms that the reused zips are still on disk, and crc supplies the checksum part of
 * the stamp. The stamp and the zip count are saved only after every zip has been written.
 */
package com.bytedance.frameworks.plugin.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.util.IOUtils;
import com.bytedance.frameworks.plugin.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Extracts a plugin apk's secondary dex files (classes2.dex, classes3.dex, ...) into
 * {@code dir/<apk name>.classesN.zip}, each zip holding one classes.dex, as multidex does for an
 * application. The apk's CRC and time are remembered per plugin package, so an unchanged apk is not
 * extracted again unless forceReload is set.
 */
public final class MultiDexExtractor {
    private static final String PREFS = "plugin_multidex";
    private static final String DEX_PREFIX = "classes";
    private static final String DEX_SUFFIX = ".dex";

    private MultiDexExtractor() {
    }

    public static List<File> load(String packageName, File apk, File dir, boolean forceReload) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        SharedPreferences prefs = PluginApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long crc = crc(apk);
        // The stamp is "<crc>:<lastModified>", so an apk rewritten with the same bytes but a new
        // file time still counts as changed.
        String stamp = crc + ":" + apk.lastModified();
        // Example: for base-1.apk the prefix is "base-1.apk.classes", and the outputs are
        // base-1.apk.classes2.zip, base-1.apk.classes3.zip, and so on.
        String prefix = apk.getName() + "." + DEX_PREFIX;
        if (!forceReload && stamp.equals(prefs.getString(packageName, null))) {
            // A matching stamp is not enough on its own. If any counted zip is gone, existing
            // answers null and extraction runs again. A saved count of 0 (an apk with no secondary
            // dex) gives an empty list.
            List<File> files = existing(dir, prefix, prefs.getInt(packageName + ".count", 0));
            if (files != null) {
                return files;
            }
        }
        // Only files with this apk's prefix are removed, so zips of other apks in the same dir are
        // kept.
        for (File old : dir.listFiles()) {
            if (old.getName().startsWith(prefix)) {
                old.delete();
            }
        }
        List<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk)) {
            // Numbering starts at 2 because classes.dex stays in the apk. The loop stops at the
            // first missing number, so with classes2 and classes4 but no classes3, only classes2
            // is extracted.
            for (int n = 2; ; n++) {
                ZipEntry entry = zip.getEntry(DEX_PREFIX + n + DEX_SUFFIX);
                if (entry == null) {
                    break;
                }
                File out = new File(dir, prefix + n + ".zip");
                try (InputStream in = zip.getInputStream(entry);
                     ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
                    // Inside each zip the entry is always named classes.dex, whatever its number
                    // in the apk, and it keeps the apk entry's time.
                    ZipEntry dex = new ZipEntry(DEX_PREFIX + DEX_SUFFIX);
                    dex.setTime(entry.getTime());
                    zos.putNextEntry(dex);
                    IOUtils.copyStream(in, zos);
                    zos.closeEntry();
                }
                files.add(out);
            }
        }
        // Saved only after the loop, so an extraction that throws part way never records the new
        // stamp or count.
        prefs.edit().putString(packageName, stamp).putInt(packageName + ".count", files.size()).commit();
        Logger.d("extracted " + files.size() + " secondary dex of " + packageName);
        return files;
    }

    private static List<File> existing(File dir, String prefix, int count) {
        List<File> files = new ArrayList<>();
        // For count 3 this checks the zips numbered 2, 3 and 4.
        for (int n = 2; n < count + 2; n++) {
            File f = new File(dir, prefix + n + ".zip");
            if (!f.isFile()) {
                return null;
            }
            files.add(f);
        }
        return files;
    }

    private static long crc(File apk) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] buf = new byte[8192];
        try (InputStream in = new java.io.FileInputStream(apk)) {
            int n;
            // The whole apk is read on every load, even when the earlier output is then reused.
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
        }
        return crc.getValue();
    }
}
