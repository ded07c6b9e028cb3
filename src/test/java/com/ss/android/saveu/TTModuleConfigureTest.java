/*
 * Runs the module settings poll end to end against the local test server. It writes a signed
 * plugin APK and a versioned patch file into a temporary data folder, and points the server at
 * that folder through the stub.data property. Before polling it wires up a host context, the
 * plugin package manager's content provider, a host adapter, a monitor listener and the hot-fix
 * manager. The poll works off the test thread, so every outcome is awaited through one thread-safe
 * event list. A second phase feeds patch entries straight to the patch manager to check which ones
 * are stored and which are left out.
 */
package com.ss.android.saveu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.frameworks.plugin.PluginApks;
import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.bytedance.frameworks.plugin.pm.PluginPackageManagerProvider;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.draberen.start.HostNativeLibraryHelper;
import com.ss.android.saveu.patch.TTPatchManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.server.LoggingRoutes;
import stub.server.StubServer;

/** The module settings poll: the plugins and hot-fix patches it names are downloaded, checked and installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class})
public class TTModuleConfigureTest {
    // Package name of the plugin built here; its download event is reported under this name with
    // dots turned into underscores.
    static final String PKG = "com.draberen.plugin.fix";

    // TemporaryFolder makes a fresh root for each test and deletes it afterwards, so the served
    // files and built APKs do not carry over between runs.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Read when the instance is built, before the test overwrites stub.data, so the server's
    // previous data root can be put back.
    private final String oldData = System.getProperty("stub.data");

    @After
    public void restoreData() {
        // Runs after each test because the test points stub.data at its own temporary folder.
        System.setProperty("stub.data", oldData);
    }

    /** What a host lends saveu: its common parameters, its HTTP stack and its answer check. */
    static final class HostAdapter implements ISaveuDepend {
        public String addCommonParams(String url, boolean all) {
            return com.ss.android.common.util.NetworkUtils.addCommonParams(url, all);
        }

        public String executePost(int max, String url, byte[] content, NetworkUtils.CompressType type, String contentType) throws Exception {
            return com.ss.android.common.util.NetworkUtils.executePost(max, url, content, type, contentType);
        }

        /**
         * An answer counts as successful only when its message field is exactly "success"; a
         * missing field gives optString's empty string and so fails.
         */
        public boolean isApiSuccess(JSONObject json) {
            return "success".equals(json.optString("message"));
        }

        public boolean downloadFile(int max, String url, String dir, String name, String md5, IDownloadPublisher<String> publisher,
                                    String commonParams, TaskInfo task, List<Header> headers, String[] msg, int[] code) throws Exception {
            // The call passes null in the fourth position and md5 after the publisher, and
            // commonParams is not passed on.
            return RetrofitUtils.downloadFile(max, url, dir, null, name, publisher, md5, task, headers, msg, code);
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each round moves the main looper's clock on by 50 ms so posted and delayed tasks run,
        // then sleeps 20 ms so background threads make progress; 3000 × 20 ms is the 60 s floor.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // 60 s at least
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes and the message names what timed out.
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    @Test
    public void pollInstallsTheNamedPluginAndPatchAndNewerPatchesWaitForTheNextStart() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // files made for this run, served by the settings stand-in
        File data = tmp.newFolder("data");
        // These folders follow the server's logging/files layout, which matches the
        // /files/patches/ URLs used below, so the poll downloads what is written here.
        File plugins = new File(data, "logging/files/plugins");
        File patches = new File(data, "logging/files/patches");
        plugins.mkdirs();
        patches.mkdirs();
        // versionCode 1 matches the installed version asserted later; the config also gives a
        // dependOnHost minimum of 100, and the APK is signed before it is copied in.
        File apk = PluginApks.sign(PluginApks.build(tmp.getRoot(), PKG, 1, null,
                "{\"packageName\":\"" + PKG + "\",\"versionCode\":1,\"dependOnHost\":{\"minVersionCode\":100}}"));
        Files.copy(apk.toPath(), new File(plugins, PKG + "-1.jar").toPath());
        // The version follows the dash: fix_demo-2.apatch is later listed locally as
        // fix_demo.apatch with versioncode 2.
        Files.write(new File(patches, "fix_demo-2.apatch").toPath(), "patch v2".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.data", data.getPath());

        // The host's own config lists PKG in dependOnPlugins.
        Context host = PluginApks.hostWithConfig(app, tmp.getRoot(),
                "{\"packageName\":\"" + app.getPackageName() + "\",\"dependOnPlugins\":[{\"packageName\":\"" + PKG + "\"}]}");
        PluginApplication.setAppContext(host);
        // The provider is registered under the app package plus .pm.PPMP, and waitForReady blocks
        // until it can answer, so the install checks below query a live manager.
        Robolectric.setupContentProvider(PluginPackageManagerProvider.class, app.getPackageName() + ".pm.PPMP");
        PluginPackageManager.waitForReady();

        // Set before the poll, since the adapter supplies the poll's common parameters, HTTP POST,
        // answer check and downloads.
        SaveuDependManager.inst().setSaveuDependAdapter(new HostAdapter());
        // Copy-on-write, because callbacks arrive from worker threads while waitFor reads the list
        // on the test thread.
        final List<String> events = new CopyOnWriteArrayList<>();
        TTModuleConfigure configure = TTModuleConfigure.getInstance(app);
        // Each callback records its own shape so assertions can tell them apart: status rates as
        // name:extraJSON (andfix_apply:{"patch":…}), patch events as type:patchtype
        // (5:patchaddsuccess), and plain events as category:tag (the underscored package with
        // download_success).
        configure.setMonitorListener(new MonitorListener() {
            public void monitorStatusRate(String name, int status, JSONObject extra) {
                events.add(name + ":" + extra);
            }

            public void monitorPatch(String name, int type, JSONObject extra) {
                events.add(type + ":" + extra.optString("patchtype"));
            }

            public void onEvent(Context c, String category, String tag, long value, long ext, JSONObject extra) {
                events.add(category + ":" + tag);
            }
        });
        final TTPatchManager patchManager = TTPatchManager.getInstance(app);
        // Initialised before the poll, so patch entries in the settings answer reach a ready
        // manager.
        patchManager.initTTHotFix("1.3.3", false);

        configure.getTTModuleSettings();
        waitFor("plugin installed", () -> PluginPackageManager.checkPluginInstalled(PKG));
        assertEquals(1, PluginPackageManager.getInstalledPluginVersion(PKG));
        assertTrue(events.toString(), events.contains(PKG.replace('.', '_') + ":download_success"));
        // the patch is applied at once (AndFix stand-in) and listed as local
        waitFor("patch applied", () -> events.contains("5:patchaddsuccess"));
        // The apply event names the versioned file, while the local list below strips the version
        // from the name.
        assertTrue(events.toString(), events.contains("andfix_apply:{\"patch\":\"fix_demo-2.apatch\"}"));
        JSONArray local = patchManager.getLocalPatchInfo();
        assertEquals("[{\"patch_name\":\"fix_demo.apatch\",\"versioncode\":2}]", local.toString());

        // a newer version replaces the stored one for the next start; a wrong md5 is dropped
        File v3 = new File(patches, "fix_demo-3.apatch");
        Files.write(v3.toPath(), "patch v3".getBytes(StandardCharsets.UTF_8));
        String url = "https://" + LoggingRoutes.SAVEU_HOST + "/files/patches/";
        // All three entries point at v3's file: fix_demo at version 3 with its true md5,
        // other.apatch with an md5 that does not match, and a name with parent-directory segments.
        patchManager.remotePatchInfos(new JSONArray()
                .put(new JSONObject().put("patch_name", "fix_demo.apatch").put("versioncode", 3)
                        .put("md5", LoggingRoutes.md5(v3)).put("url", url + v3.getName()))
                .put(new JSONObject().put("patch_name", "other.apatch").put("versioncode", 1)
                        .put("md5", "0123456789abcdef0123456789abcdef").put("url", url + v3.getName()))
                .put(new JSONObject().put("patch_name", "../../evil.apatch").put("versioncode", 1)
                        .put("md5", LoggingRoutes.md5(v3)).put("url", url + v3.getName())));
        waitFor("newer patch stored", () -> patchManager.getLocalPatchInfo().toString().contains("\"versioncode\":3"));
        // both fetches of v3's file (as fix_demo and as other) done and checked
        waitFor("downloads checked", () -> StubServer.requestsFor(LoggingRoutes.SAVEU_HOST).stream()
                .filter(r -> r.endsWith(v3.getName())).count() >= 2 && com.bytedance.article.common.hijack.HijackTest.downloadsIdle());
        // Exactly one entry remains, now at version 3: neither other.apatch nor the ../ name was
        // added.
        assertEquals("[{\"patch_name\":\"fix_demo.apatch\",\"versioncode\":3}]", patchManager.getLocalPatchInfo().toString());
        // Version 3 is stored but not applied during this run.
        assertFalse(events.contains("andfix_apply:{\"patch\":\"fix_demo-3.apatch\"}"));
        // The download with the mismatched md5 leaves no file under apatchDownload.
        assertFalse(new File(app.getFilesDir(), "apatchDownload/other-1.apatch").exists());
    }
}
