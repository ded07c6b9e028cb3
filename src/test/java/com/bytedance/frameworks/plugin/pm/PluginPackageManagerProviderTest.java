/*
 * Robolectric tests of the plugin package manager. Each test starts the manager with a JSON list
 * of allowed plugins, then builds, signs and installs throwaway apks under a TemporaryFolder. It
 * checks the install result codes, component lookups, on-disk layout and state queries. The static
 * helpers build the manifest body, the plugin JSON descriptors (version, host or plugin
 * dependencies, king flag) and an intent check. The last test puts apks in the download directory
 * before start, so the manager installs them on its own in the background.
 */
package com.bytedance.frameworks.plugin.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.bytedance.frameworks.plugin.PluginApks;
import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.core.PluginContext;
import com.bytedance.frameworks.plugin.dependency.BaseAttribute;
import com.draberen.start.HostNativeLibraryHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class})
public class PluginPackageManagerProviderTest {
    static final String DEMO = "com.draberen.plugin.demo";
    // Three components: an activity with an OPEN action filter and the default category, a
    // service, and a provider with the data authority. The install test resolves each one back by
    // these names.
    static final String BODY = "<activity android:name=\"com.draberen.plugin.demo.DemoActivity\"><intent-filter>"
            + "<action android:name=\"com.draberen.plugin.demo.OPEN\"/><category android:name=\"android.intent.category.DEFAULT\"/>"
            + "</intent-filter></activity>"
            + "<service android:name=\"com.draberen.plugin.demo.DemoService\"/>"
            + "<provider android:name=\"com.draberen.plugin.demo.DemoProvider\" android:authorities=\"com.draberen.plugin.demo.data\"/>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The manager reads the app context from PluginApplication, so it is set before every test.
    @Before
    public void setUp() throws Exception {
        PluginApplication.setAppContext(RuntimeEnvironment.getApplication());
    }

    // Starts the manager over the temp folder with these JSON entries; installs of packages not
    // named here are refused with 3.
    void start(String... entries) throws Exception {
        PluginApks.startManager(tmp.getRoot(), entries);
    }

    static String entry(String pkg) {
        return "{\"packageName\":\"" + pkg + "\"}";
    }

    // Descriptor for DEMO at the given version that requires host version 100 or higher. The test
    // host meets this bound, while the 999 used in installRefusalsGiveTheirCodes does not and
    // gives 6.
    static String dps(int version) {
        return "{\"packageName\":\"" + DEMO + "\",\"versionCode\":" + version + ",\"dependOnHost\":{\"minVersionCode\":100}}";
    }

    @Test
    public void installResolveReinstallAndDelete() throws Exception {
        start(entry(DEMO));
        File unsigned = PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1), "android.permission.INTERNET");
        // Only the four ELF magic bytes, placed under the first supported ABI. After install, the
        // test expects the file unpacked into the plugin's native library directory.
        PluginApks.addEntry(unsigned, "lib/" + Build.SUPPORTED_ABIS[0] + "/libdemo.so", new byte[]{0x7f, 'E', 'L', 'F'});
        File apk = PluginApks.sign(unsigned);
        assertEquals(1, PluginPackageManager.installPackage(apk.getPath(), false, 0));
        assertTrue(PluginPackageManager.checkPluginInstalled(DEMO));
        assertEquals(1, PluginPackageManager.getInstalledPluginVersion(DEMO));

        List<ResolveInfo> found = PluginPackageManager.queryIntentActivities(
                new Intent("com.draberen.plugin.demo.OPEN"), null, 0);
        assertEquals(1, found.size());
        assertEquals("com.draberen.plugin.demo.DemoActivity", found.get(0).activityInfo.name);
        assertNotNull(PluginPackageManager.getServiceInfo(new ComponentName(DEMO, "com.draberen.plugin.demo.DemoService"), 0));
        assertEquals("com.draberen.plugin.demo.DemoProvider",
                PluginPackageManager.resolveContentProvider("com.draberen.plugin.demo.data", 0).name);
        // The plugin's ApplicationInfo must point at the copy stored under the plugin's own
        // directory for version 1, not at the signed temp apk.
        assertEquals(PluginContext.getSourceFile(DEMO, 1), PluginPackageManager.getApplicationInfo(DEMO, 0).sourceDir);
        assertTrue(new File(PluginContext.getNativeLibraryDir(DEMO, 1), "libdemo.so").isFile());

        File again = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1)));
        // A second install of the same version 1 is refused with 7 and leaves the first install in
        // place.
        assertEquals(7, PluginPackageManager.installPackage(again.getPath(), false, 0));

        // Deleting removes the package directory and unregisters its components, so the OPEN
        // intent no longer resolves.
        PluginPackageManager.deletePackage(DEMO, 0);
        assertFalse(PluginPackageManager.checkPluginInstalled(DEMO));
        assertFalse(new File(PluginContext.getPackageDir(DEMO)).exists());
        assertTrue(PluginPackageManager.queryIntentActivities(new Intent("com.draberen.plugin.demo.OPEN"), null, 0).isEmpty());
    }

    @Test
    public void installRefusalsGiveTheirCodes() throws Exception {
        start(entry(DEMO));
        assertEquals(2, PluginPackageManager.installPackage(new File(tmp.getRoot(), "missing.apk").getPath(), false, 0));
        File unsigned = PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1));
        assertEquals(4, PluginPackageManager.installPackage(unsigned.getPath(), false, 0));
        assertFalse(unsigned.exists());
        File tampered = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1)));
        PluginApks.addEntry(tampered, "assets/extra.txt", "x".getBytes());
        assertEquals(4, PluginPackageManager.installPackage(tampered.getPath(), false, 0));
        File camera = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1), "android.permission.CAMERA"));
        assertEquals(5, PluginPackageManager.installPackage(camera.getPath(), false, 0));
        File other = PluginApks.sign(PluginApks.build(tmp.getRoot(), "com.draberen.plugin.other", 1, null, null));
        assertEquals(3, PluginPackageManager.installPackage(other.getPath(), false, 0));
        File newerHost = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 2, BODY,
                "{\"packageName\":\"" + DEMO + "\",\"versionCode\":2,\"dependOnHost\":{\"minVersionCode\":999}}"));
        assertEquals(6, PluginPackageManager.installPackage(newerHost.getPath(), false, 0));
        // This descriptor depends on a package that is neither listed nor installed, so install
        // fails with 6 even though host version and signature are fine.
        File orphan = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dependsOn(DEMO, "com.draberen.plugin.none")));
        assertEquals(6, PluginPackageManager.installPackage(orphan.getPath(), false, 0));
        assertFalse(PluginPackageManager.checkPluginInstalled(DEMO));
    }

    @Test
    public void stateQueriesFollowInstallActivationAndLostFiles() throws Exception {
        // The host package name is needed both for the sharedUserId attribute and for the expected
        // context package name.
        String host = RuntimeEnvironment.getApplication().getPackageName();
        start(entry(DEMO));
        assertTrue(PluginPackageManager.isReady());
        assertTrue(PluginPackageManager.isPluginPackage(DEMO));
        assertFalse(PluginPackageManager.isPluginPackage("com.draberen.plugin.none"));
        assertTrue(PluginPackageManager.getExistedPluginPackageNames().isEmpty());
        assertTrue(PluginPackageManager.getAllPluginBaseAttribute().isEmpty());
        // No king plugin is reported until an installed descriptor sets pluginKing.
        assertNull(PluginPackageManager.getKingPluginPackageName());

        // Sharing the host's user id is what the later checks rely on: the plugin is then not
        // standalone, shares resources, and uses the host package name as its context package
        // name.
        String shared = "android:sharedUserId=\"" + host + "\"";
        File v1 = PluginApks.build(tmp.getRoot(), DEMO, shared, 1, BODY, king(1));
        // An extra dex entry; after install it is expected as a zip under files/secondary-dexes,
        // named after the version-1 base apk.
        PluginApks.addEntry(v1, "classes2.dex", "dex".getBytes());
        assertEquals(1, PluginPackageManager.installPackage(PluginApks.sign(v1).getPath(), false, 0));
        List<String> demo = Collections.singletonList(DEMO);
        assertEquals(demo, PluginPackageManager.getInstalledPackageNames());
        assertEquals(demo, PluginPackageManager.getExistedPluginPackageNames());
        assertEquals(new BaseAttribute(DEMO, 1), PluginPackageManager.getPluginBaseAttribute(DEMO));
        assertEquals(Collections.singletonList(new BaseAttribute(DEMO, 1)), PluginPackageManager.getAllPluginBaseAttribute());
        assertEquals(DEMO, PluginPackageManager.getKingPluginPackageName());
        assertEquals(1, PluginPackageManager.getPackageInfo(DEMO, 0).versionCode);
        assertFalse(PluginPackageManager.isStandalone(DEMO));
        assertTrue(PluginPackageManager.shareResources(DEMO));
        assertEquals(host, PluginPackageManager.generateContextPackageName(DEMO));
        assertTrue(new File(PluginContext.getDataDir(DEMO), "files/secondary-dexes/base-1.apk.classes2.zip").isFile());

        // an activated plugin keeps its version in memory while a newer one is installed on disk
        PluginPackageManager.activate(DEMO);
        File v2 = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, shared, 2, BODY, king(2)));
        // The install of version 2 still reports 1, and the new apk is stored beside the old one.
        // getInstalledPluginVersion stays 1 because DEMO was activated.
        assertEquals(1, PluginPackageManager.installPackage(v2.getPath(), false, 0));
        assertEquals(1, PluginPackageManager.getInstalledPluginVersion(DEMO));
        assertTrue(new File(PluginContext.getSourceFile(DEMO, 2)).isFile());

        // an installed plugin whose apk vanished is dropped
        assertTrue(new File(PluginContext.getSourceFile(DEMO, 1)).delete());
        // Once the active version's apk is gone, the version reads 0 and DEMO is no longer treated
        // as a plugin package.
        assertEquals(0, PluginPackageManager.getInstalledPluginVersion(DEMO));
        assertFalse(PluginPackageManager.isPluginPackage(DEMO));
    }

    // Descriptor that marks DEMO as the king plugin at the given version.
    static String king(int version) {
        return "{\"packageName\":\"" + DEMO + "\",\"versionCode\":" + version + ",\"pluginKing\":true}";
    }

    // One activity, named pkg.Main, answering the action pkg.OPEN; resolves probes that action.
    static String activity(String pkg) {
        return "<activity android:name=\"" + pkg + ".Main\"><intent-filter><action android:name=\"" + pkg + ".OPEN\"/></intent-filter></activity>";
    }

    // Descriptor for pkg at version 1 that needs plugin on at version 1 or higher.
    static String dependsOn(String pkg, String on) {
        return "{\"packageName\":\"" + pkg + "\",\"versionCode\":1,\"dependOnPlugins\":[{\"packageName\":\"" + on + "\",\"minVersionCode\":1}]}";
    }

    // True when at least one loaded plugin activity answers pkg.OPEN; installed but unloaded
    // plugins do not count.
    static boolean resolves(String pkg) {
        return !PluginPackageManager.queryIntentActivities(new Intent(pkg + ".OPEN"), null, 0).isEmpty();
    }

    @Test
    public void installedOnDemandPluginResolvesOnlyWhenLoaded() throws Exception {
        // With loadSign ONDEMAND the plugin installs, but its components stay hidden from queries
        // until tryLoad.
        start("{\"packageName\":\"" + DEMO + "\",\"loadSign\":\"ONDEMAND\"}");
        File apk = PluginApks.sign(PluginApks.build(tmp.getRoot(), DEMO, 1, BODY, dps(1)));
        assertEquals(1, PluginPackageManager.installPackage(apk.getPath(), false, 0));
        assertTrue(PluginPackageManager.checkPluginInstalled(DEMO));
        assertFalse(resolves(DEMO));
        PluginPackageManager.tryLoad(DEMO);
        assertTrue(resolves(DEMO));
    }

    @Test
    public void bootstrapInstallsDownloadsWhoseDependenciesHoldAndLoadsOnDemand() throws Exception {
        String a = "com.draberen.plugin.a", b = "com.draberen.plugin.b", c = "com.draberen.plugin.c";
        PluginApplication.setAppContext(RuntimeEnvironment.getApplication());
        // Apks placed here before the manager starts are installed by it in the background.
        File downloads = new File(PluginContext.getDownloadDir());
        // a and b need each other (a cycle that holds); c needs a plugin nobody has
        for (String[] p : new String[][]{{a, b}, {b, a}, {c, "com.draberen.plugin.none"}}) {
            File apk = PluginApks.sign(PluginApks.build(tmp.getRoot(), p[0], 1, activity(p[0]), dependsOn(p[0], p[1])));
            assertTrue(apk.renameTo(new File(downloads, p[0] + ".apk")));
        }
        // b is listed as ONDEMAND; c is listed but its dependency is not, so c never installs.
        start(entry(a), "{\"packageName\":\"" + b + "\",\"loadSign\":\"ONDEMAND\"}", entry(c));
        // Polls up to 2400 times with 25 ms sleeps, about 60 s, until a resolves and b is
        // installed.
        for (int i = 0; i < 2400 && !(resolves(a) && PluginPackageManager.checkPluginInstalled(b)); i++) {
            Thread.sleep(25);
        }
        assertTrue(resolves(a));
        assertTrue(PluginPackageManager.checkPluginInstalled(b));
        assertFalse(PluginPackageManager.checkPluginInstalled(c));
        // A successful bootstrap install removes the downloaded apk.
        assertFalse(new File(downloads, a + ".apk").exists());

        // b is installed, but as ONDEMAND its activity answers only after tryLoad.
        assertFalse(resolves(b));
        PluginPackageManager.tryLoad(b);
        assertTrue(resolves(b));
    }
}
