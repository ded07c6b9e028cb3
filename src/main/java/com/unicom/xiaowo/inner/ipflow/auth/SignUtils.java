package com.unicom.xiaowo.inner.ipflow.auth;

import com.unicom.xiaowo.digest.DigestUtil;

import java.security.SecureRandom;

/** Signature of the proxy login: hex SHA-512 over phone, product, app, token and time, plus a nonce. */
public final class SignUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SignUtils() {
    }

    public static String buildSign(String phoneEnc, String pid, String appId, String token, long ts) {
        return DigestUtil.hexDigest(nz(phoneEnc) + nz(pid) + nz(appId) + nz(token) + ts);
    }

    /** 16 random hex digits. */
    public static String getNonce() {
        return String.format("%016x", RANDOM.nextLong());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
