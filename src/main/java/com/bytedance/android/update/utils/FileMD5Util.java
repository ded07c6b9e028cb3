/*
 * Computes a file's MD5 by streaming it through MessageDigest in 1024-byte chunks. The 16 digest
 * bytes are then rendered as a 32-character lowercase hex string. Any failure while reading yields
 * null instead of an exception. getFileMD5ToString only forwards to getFileMD5.
 */
package com.bytedance.android.update.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileMD5Util {
    private FileMD5Util() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 获取单个文件的MD5值！
     *
     * @param file 文件
     * @return String md5 值
     */
    public static String getFileMD5ToString(File file) {
        return getFileMD5(file);
    }

    /**
     * 获取单个文件 MD5 值
     *
     * @param file 文件
     * @return String md5 值
     */
    public static String getFileMD5(File file) {
        // Directories and missing paths give null. A null file throws NullPointerException here,
        // because it is used before the try.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            // This close runs only on the success path; if reading throws, the catch below closes
            // the stream instead.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        return bytesToHexString(digest.digest());
    }


    /**
     * 二进制转和十六进制字符串
     *
     * @param src 要转换的数组
     * @return 转换后的字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255. For example, -1 becomes 255 and
            // prints as ff, not ffffffff.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 get a leading zero, so every byte takes exactly two characters. For
            // example, 10 becomes a, written as 0a.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
