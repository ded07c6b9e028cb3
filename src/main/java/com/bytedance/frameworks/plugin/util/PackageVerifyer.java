package com.bytedance.frameworks.plugin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.bytedance.frameworks.plugin.PluginApplication;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Integrity check of a plugin apk before it is installed: every entry must be covered by the apk's
 * JAR (v1) signature, all by the same signer, and the content must match its digests. When the host
 * itself reports signing certificates, the plugin's signer must be one of them.
 */
public final class PackageVerifyer {
    private PackageVerifyer() {
    }

    public static boolean checkSignature(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        Certificate[] signer = null;
        byte[] buf = new byte[8192];
        try (JarFile jar = new JarFile(apkPath, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            boolean any = false;
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Reading the entry to its end verifies it against the signed digests.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) > 0) {
                        // reading is the check
                    }
                }
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    Logger.e("unsigned entry " + entry.getName() + " in " + apkPath);
                    return false;
                }
                if (signer == null) {
                    signer = certs;
                } else if (!Arrays.equals(signer, certs)) {
                    Logger.e("entries signed by different signers in " + apkPath);
                    return false;
                }
                any = true;
            }
            if (!any) {
                return false;
            }
        } catch (Exception | LinkageError e) {
            Logger.e("signature check failed for " + apkPath + ": " + e);
            return false;
        }
        return matchesHost(signer[0]);
    }

    private static boolean matchesHost(Certificate cert) {
        Signature[] host = null;
        try {
            Context ctx = PluginApplication.getAppContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            host = pi.signatures;
        } catch (Exception e) {
            Logger.e("host signatures unavailable: " + e);
        }
        if (host == null || host.length == 0) {
            return true;
        }
        try {
            byte[] encoded = cert.getEncoded();
            for (Signature s : host) {
                if (s != null && Arrays.equals(s.toByteArray(), encoded)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e("bad plugin certificate: " + e);
        }
        Logger.e("plugin signer differs from the host's");
        return false;
    }
}
