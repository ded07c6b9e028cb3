/*
 * Robolectric tests of the plugin core. One test builds a throwaway plugin apk with an asset, then
 * checks that the Resources merged for it serve the plugin's asset and the host's strings, and
 * that the host's own AssetManager also sees the plugin. The other test starts the package manager
 * from a one-entry JSON list and installs the plugin. It then deletes the unpacked .so and checks
 * that a failed native load extracts the library again. Each test works in its own
 * TemporaryFolder, so files never carry over between them.
 */
package com.bytedance.frameworks.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.os.Build;

import com.bytedance.frameworks.plugin.PluginApks;
import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.draberen.smartisanstore.R;
import com.draberen.start.HostNativeLibraryHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class})
public class PluginCoreTest {
    static final String DEMO = "com.draberen.plugin.demo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Closes the stream with try-with-resources and decodes all of its bytes as UTF-8, so each
    // assertion compares an asset's whole text.
    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void pluginAssetsJoinTheHostResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Plugin code takes the app context from PluginApplication, so it is set before any
        // resources are built.
        PluginApplication.setAppContext(app);
        File apk = PluginApks.build(tmp.getRoot(), DEMO, 1, null, null);
        PluginApks.addEntry(apk, "assets/demo.txt", "hello plugin".getBytes());

        // Merges the apk path into the host's Resources; the AssetManager behind the result must
        // be the one ResourcesManager reports as current.
        Resources res = ResourcesManager.getRef().getResources(app.getResources(), apk.getPath());
        assertEquals("hello plugin", read(res.getAssets().open("demo.txt")));
        assertEquals(app.getString(R.string.app_name), res.getString(R.string.app_name));
        assertSame(res.getAssets(), ResourcesManager.getRef().getCurrentAssetManager());
        // API 24+: the host's own AssetManager is extended in place, so live contexts see the plugin too
        assertEquals("hello plugin", read(app.getAssets().open("demo.txt")));
    }

    @Test
    public void loadLibraryUnpacksThePluginsSoAndReportsTheFailedLoad() throws Exception {
        // The started list allows the demo package, but nothing is installed yet, so the first
        // load reports false.
        PluginApks.startManager(tmp.getRoot(), "{\"packageName\":\"" + DEMO + "\"}");
        assertFalse(SafelyLibraryLoader.loadLibrary(DEMO, "demo")); // not installed yet

        byte[] armElf = new byte[52]; // an ELF header for 32-bit ARM: not loadable by this JVM
        System.arraycopy(new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1}, 0, armElf, 0, 7);
        armElf[18] = 40;
        File apk = PluginApks.build(tmp.getRoot(), DEMO, 1, null, null);
        PluginApks.addEntry(apk, "lib/" + Build.CPU_ABI + "/libdemo.so", armElf);
        // 1 is the success code the tests expect. The unpacked library is deleted next so that the
        // load must fall back to the apk.
        assertEquals(1, PluginPackageManager.installPackage(PluginApks.sign(apk).getPath(), false, 0));
        File so = new File(PluginContext.getNativeLibraryDir(DEMO, 1), "libdemo.so");
        assertTrue(so.delete());

        assertFalse(SafelyLibraryLoader.loadLibrary(DEMO, "demo"));
        assertTrue(so.isFile()); // the failed first load made it unpack the library again from the apk
    }
}
