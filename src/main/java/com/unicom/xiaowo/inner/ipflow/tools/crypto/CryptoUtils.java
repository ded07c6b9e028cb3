package com.unicom.xiaowo.inner.ipflow.tools.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.unicom.xiaowo.codec.CharsetConstants;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The flow protocol's cipher: AES-128 (ECB, PKCS5 padding) keyed with the MD5 of the key text,
 * Base64 without line breaks. An 11-digit phone number thus becomes 24 characters. The one-argument
 * forms protect the SDK's own stored settings with a key of this device's app.
 */
public final class CryptoUtils {
    private static final String LOCAL_KEY = "com.unicom.xiaowo.inner.ipflow.storage";

    private CryptoUtils() {
    }

    public static String encrypt(String data) throws Exception {
        return encrypt(data, LOCAL_KEY);
    }

    public static String decrypt(String data) throws Exception {
        return decrypt(data, LOCAL_KEY);
    }

    public static String encrypt(String data, String key) throws Exception {
        if (data == null) {
            return "";
        }
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(CharsetConstants.DEFAULT_CHARSET));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String data, String key) throws Exception {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(plain, CharsetConstants.DEFAULT_CHARSET);
    }

    /** Decrypts a server answer's data with the app's key. */
    public static String decryptWithKey(String data, String key) throws Exception {
        return decrypt(data, key);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("no key");
        }
        byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(CharsetConstants.DEFAULT_CHARSET));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"));
        return c;
    }
}
