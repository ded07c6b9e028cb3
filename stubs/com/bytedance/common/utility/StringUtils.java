/*
 * Stand-in for the common-utility SDK's StringUtils: emptiness checks and a reversible XOR
 * obfuscation (each UTF-8 byte XOR 0x5, written as hex).
 */
package com.bytedance.common.utility;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    private static final int XOR_KEY = 0x5;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String encryptWithXor(String source) {
        if (source == null) {
            return null;
        }
        byte[] data = source.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", (b ^ XOR_KEY) & 0xff));
        }
        return sb.toString();
    }

    public static String decryptWithXor(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ XOR_KEY);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
