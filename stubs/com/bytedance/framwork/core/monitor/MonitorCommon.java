/*
 * Stand-in for the monitor SDK's MonitorCommon: the active ALog upload. The log files of a folder
 * whose time span meets [begin, end] (seconds) are zipped and posted to the monitor collector.
 */
package com.bytedance.framwork.core.monitor;

import com.bytedance.apm.alog.IALogActiveUploadObserver;
import com.bytedance.common.utility.NetworkClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MonitorCommon {
    public static final String ALOG_UPLOAD_URL = "https://metrics-1.example/monitor/collect/alog/";

    /** The files of dir whose [created, last modified] span meets [beginSec, endSec]. */
    public static List<File> filesInRange(String dir, long beginSec, long endSec) {
        List<File> out = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            long modified = f.lastModified() / 1000;
            long created = createdSec(f, modified);
            if (created <= endSec && modified >= beginSec) {
                out.add(f);
            }
        }
        return out;
    }

    /** Log files are named "<start millis>[_n].alog"; other files count from their modification time. */
    private static long createdSec(File f, long fallback) {
        String name = f.getName();
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return fallback;
        }
        try {
            return Long.parseLong(name.substring(0, end)) / 1000;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Returns whether files were found and the collector took them. */
    public static boolean activeUploadAlog(String dir, long beginSec, long endSec, String scene,
                                           IALogActiveUploadObserver observer) {
        if (observer != null) {
            observer.flushAlogDataToFile();
        }
        List<File> files = filesInRange(dir, beginSec, endSec);
        if (files.isEmpty()) {
            return false;
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                byte[] buf = new byte[8192];
                for (File f : files) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            zip.write(buf, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/zip");
            String url = ALOG_UPLOAD_URL + "?begin=" + beginSec + "&end=" + endSec
                    + "&scene=" + URLEncoder.encode(scene == null ? "" : scene, "UTF-8");
            Object aid = MonitorUtils.batch().getHeader() != null ? MonitorUtils.batch().getHeader().opt("aid") : null;
            if (aid != null) {
                url += "&aid=" + aid;
            }
            NetworkClient.getDefault().post(url, zipped.toByteArray(), headers, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
