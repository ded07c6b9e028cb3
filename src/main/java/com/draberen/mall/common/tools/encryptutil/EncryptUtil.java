package com.draberen.mall.common.tools.encryptutil;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the cloud-sync ticket that the phone's account provider hands out ("cloudsync_ticket"):
 * the provider sends it Base64-encoded (URL-safe or plain alphabet); the real value is the decoded
 * UTF-8 text. An empty, null or malformed ticket gives null, which the callers report as
 * "encrypt ticket failed".
 */
public final class EncryptUtil {
    private EncryptUtil() {
    }

    public static String getReallyValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(value.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            if (bytes.length == 0) {
                return null;
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Decoded bytes that are not text mean the ticket was not an encoded one.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\uFFFD' || (c < 0x20 && c != '\t')) {
                    return null;
                }
            }
            return text;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
