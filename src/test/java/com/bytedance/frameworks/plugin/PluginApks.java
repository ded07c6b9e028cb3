/*
 * Builds plugin APKs for tests by running aapt. It writes a manifest and an optional
 * assets/plugin.dps into a temp directory and packages them, and raw entries can be added
 * afterwards. Signing uses JarSigner with the first key of the keystore named by the stub.keystore
 * system property. startManager builds a config-only APK whose plugin.dps lists the plugins, and
 * wraps the application so its assets come from that APK. It sets the wrapper as the plugin app
 * context, registers the package manager provider and blocks until the manager is ready.
 */
package com.bytedance.frameworks.plugin;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.bytedance.frameworks.plugin.pm.PluginPackageManagerProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/** Test-time plugin apks: built with aapt from a generated manifest and plugin.dps, signed with the stub keystore. */
public final class PluginApks {
    /**
     * Fixed paths: the aapt binary and the framework resources must exist there for any build to
     * work.
     */
    public static final String AAPT = "/usr/bin/aapt";
    public static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private PluginApks() {
    }

    /** An unsigned apk; body is extra XML inside application, perms extra uses-permission names, dps the plugin.dps text (null: none). */
    public static File build(File dir, String pkg, int version, String body, String dps, String... perms) throws Exception {
        // Delegates with no extra manifest attributes.
        return build(dir, pkg, "", version, body, dps, perms);
    }

    /** As above, with extra manifest attributes (for example android:sharedUserId="..."). */
    public static File build(File dir, String pkg, String attrs, int version, String body, String dps, String... perms) throws Exception {
        // Each call gets its own work directory under dir, so builds never share manifest or asset
        // files.
        File work = Files.createTempDirectory(dir.toPath(), "apk").toFile();
        // Attributes are inserted verbatim between the package and versionCode, so they must be
        // well-formed XML attribute text.
        StringBuilder m = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"")
                .append(pkg).append("\" ").append(attrs).append(" android:versionCode=\"").append(version).append("\">\n");
        for (String p : perms) {
            m.append("<uses-permission android:name=\"").append(p).append("\"/>\n");
        }
        // A null body gives an empty application element.
        m.append("<application>").append(body == null ? "" : body).append("</application></manifest>\n");
        Files.write(new File(work, "AndroidManifest.xml").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
        File assets = new File(work, "assets");
        assets.mkdirs();
        // With null dps the assets directory stays empty and the APK has no plugin.dps.
        if (dps != null) {
            Files.write(new File(assets, "plugin.dps").toPath(), dps.getBytes(StandardCharsets.UTF_8));
        }
        // The nanoTime suffix keeps repeated builds of the same package and version from
        // overwriting each other.
        File out = new File(dir, pkg + "-" + version + "-" + System.nanoTime() + ".apk");
        // -I points aapt at the framework resources so android: attributes resolve, -A adds the
        // assets directory and -F names the output.
        Process p = new ProcessBuilder(AAPT, "package", "-f", "-M", new File(work, "AndroidManifest.xml").getPath(),
                "-A", assets.getPath(), "-I", FRAMEWORK, "-F", out.getPath()).redirectErrorStream(true).start();
        // Output is read fully before waiting so a full pipe cannot stall aapt, and the text is
        // used in the failure message.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt: " + log);
        }
        return out;
    }

    /** Adds a stored file entry (for example lib/x86_64/libdemo.so) to the apk. */
    public static void addEntry(File apk, String name, byte[] content) throws Exception {
        // The file is placed at its relative path inside a temp directory and aapt runs there, so
        // the stored entry name equals name, for example lib/x86_64/libdemo.so.
        File dir = Files.createTempDirectory("entry").toFile();
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        Process p = new ProcessBuilder(AAPT, "add", apk.getPath(), name).directory(dir).redirectErrorStream(true).start();
        // Output is drained so the process cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt add failed");
        }
    }

    /** Signs the apk (JAR signature) with the key of the stub keystore; returns the signed file. */
    public static File sign(File apk) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        // The first alias in the store supplies both the key and its certificate chain.
        String alias = Collections.list(ks.aliases()).get(0);
        PrivateKey key = (PrivateKey) ks.getKey(alias, pass);
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ks.getCertificateChain(alias)));
        File out = new File(apk.getParentFile(), "signed-" + apk.getName());
        // JarSigner reads the unsigned zip and writes a signed copy; the unsigned file is deleted
        // afterwards, so the returned file is the only one left.
        try (ZipFile zip = new ZipFile(apk); FileOutputStream os = new FileOutputStream(out)) {
            new JarSigner.Builder(key, path).digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build().sign(zip, os);
        }
        apk.delete();
        return out;
    }

    /** Configures the host for the given plugins (JSON entries of the host plugin.dps), starts the manager and waits for it. */
    public static void startManager(File dir, String... entries) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginApplication.setAppContext(hostWithConfig(app, dir,
                "{\"packageName\":\"" + app.getPackageName() + "\",\"dependOnPlugins\":[" + String.join(",", entries) + "]}"));
        // The provider is registered under the app package plus ".pm.PPMP".
        Robolectric.setupContentProvider(PluginPackageManagerProvider.class, app.getPackageName() + ".pm.PPMP");
        PluginPackageManager.waitForReady();
    }

    /** A context whose assets also hold the given host plugin.dps text (the plugin configuration). */
    public static Context hostWithConfig(Context base, File dir, String hostDps) throws Exception {
        // The config APK has no application body; it only carries hostDps as assets/plugin.dps.
        File cfg = build(dir, "host.config", 1, null, hostDps);
        // The AssetManager constructor and addAssetPath are not public API, so they are reached by
        // reflection.
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, cfg.getPath());
        return new ContextWrapper(base) {
            @Override
            public AssetManager getAssets() {
                return am;
            }

            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means code that asks for the application context
                // still sees these assets.
                return this;
            }
        };
    }
}
