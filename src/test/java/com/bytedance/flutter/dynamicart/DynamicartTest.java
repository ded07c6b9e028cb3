/*
 * Runs the kernel-app updater end to end under Robolectric. Each test starts it through
 * DynamicInitTask against StubServer, whose data directory is redirected through the "stub.data"
 * system property. It then polls the main looper until a download, install, refusal or uninstall
 * shows in Dynamicart's static API or in the recorded state events. The updater keeps its state in
 * static singletons, so setUp, and the first test halfway through, reset them by reflection to
 * mimic a fresh process. The homepage tests drive HomepageActivity's list, buttons and QR-code
 * link and check the intents it starts.
 */
package com.bytedance.flutter.dynamicart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.flutter.dynamicart.constant.DynamicartStatusCode;
import com.bytedance.flutter.dynamicart.http.ServerConfigManager;
import com.bytedance.flutter.dynamicart.manage.DartVersion;
import com.bytedance.flutter.dynamicart.state.ApplicationStateManager;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.ss.android.dynamicart.homepage.HomepageActivity;
import com.ss.android.init.tasks.DynamicInitTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import stub.server.DynamicRoutes;
import stub.server.StubServer;

/** The kernel-app updater as DynamicInitTask starts it, against the stand-in config server. */
@RunWith(RobolectricTestRunner.class)
public class DynamicartTest {

    /**
     * Package name of the sample kernel app; setUp copies its version-2 files into the temporary
     * data directory.
     */
    private static final String SAMPLE = "com.draberen.mall.dynamic";
    /**
     * Value of stub.data before the test, restored in tearDown.
     */
    private String savedData;
    /**
     * The dynamic subfolder of the temporary data directory. write resolves its paths against it,
     * in the form plugin/version/file.
     */
    private File dynamicData;
    /**
     * Every state event received by the listener that startDynamicart registers; sawStatus scans
     * it.
     */
    private final List<DynamicartState> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        savedData = System.getProperty("stub.data");
        File data = Files.createTempDirectory("dynamic-data").toFile();
        dynamicData = new File(data, "dynamic");
        // From here StubServer's data property points at the temporary directory whose dynamic
        // subfolder the tests fill.
        System.setProperty("stub.data", data.getAbsolutePath());
        // the sample package shipped with the stand-in
        write(SAMPLE + "/2/manifest.json", new String(Files.readAllBytes(
                new File("stubs/data/dynamic/" + SAMPLE + "/2/manifest.json").toPath()), StandardCharsets.UTF_8));
        // The kernel file is plain text; the tests only check that app.dill is present in the
        // installed zip, not its content.
        write(SAMPLE + "/2/app.dill", "kernel");
        // Clears statics left by an earlier test in the same JVM before anything starts.
        newProcess();
    }

    @After
    public void tearDown() {
        // A property that was absent is cleared rather than set, since System.setProperty rejects
        // a null value.
        if (savedData == null) {
            System.clearProperty("stub.data");
        } else {
            System.setProperty("stub.data", savedData);
        }
    }

    /**
     * Creates missing parent folders, so a path such as "bad.md5/1/server.json" needs no prior
     * setup.
     */
    private void write(String path, String text) throws Exception {
        File f = new File(dynamicData, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Works only on static fields, since the value is set with a null target; setAccessible allows
     * private ones.
     */
    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Forgets the singletons, as a new process of the app would start without them. */
    private void newProcess() throws Exception {
        // Each reset clears a static that survives between starts: the init flag, four singleton
        // instances, the last settings-query time and the collection of already checked files.
        setStatic(Dynamicart.class, "inited", false);
        setStatic(Class.forName("com.bytedance.flutter.dynamicart.manage.KernelAppManager"), "INSTANCE", null);
        setStatic(ServerConfigManager.class, "INSTANCE", null);
        setStatic(Class.forName("com.bytedance.flutter.dynamicart.download.DynamicartDownloadManager"), "INSTANCE", null);
        setStatic(Class.forName("com.bytedance.flutter.dynamicart.state.DynamicartStateManager"), "INSTANCE", null);
        // A zeroed last-query time lets the next start send its query without waiting out an
        // interval measured from an earlier one.
        setStatic(Class.forName("com.bytedance.flutter.dynamicart.http.ServerConfigManager$QueryServerTask"),
                "sLastGetSettingsTime", 0L);
        ((Collection<?>) getStatic(Class.forName("com.bytedance.flutter.dynamicart.manage.KernelAppInstaller$InstallTask"),
                "mCheckedFile")).clear();
        // The ApplicationStateManager instance is kept, and only its listener collection is
        // emptied in place.
        Field listeners = ApplicationStateManager.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((Collection<?>) listeners.get(ApplicationStateManager.getInstance())).clear();
    }

    private void startDynamicart() {
        new DynamicInitTask().run();
        // States are recorded only from this point on, after DynamicInitTask has run.
        Dynamicart.addStateListener(states::add);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 50 ms of emulated time and sleeps 20 ms of real
        // time, so background threads can progress while posted main-thread work runs.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // 60 s at least
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes; a timeout fails with the named step.
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    private boolean sawStatus(String plugin, int status) {
        // Scans a copy, so an event added during the scan cannot cause a
        // ConcurrentModificationException.
        for (DynamicartState s : new ArrayList<>(states)) {
            if (plugin.equals(s.getPluginName()) && s.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publishedKernelAppIsDownloadedInstalledAndHandedOut() throws Exception {
        startDynamicart();
        waitFor("installed", () -> Dynamicart.getKernelApp(SAMPLE) != null);
        String path = Dynamicart.getKernelAppPath(SAMPLE);
        // The installed copy is named package_version.zip under .flutter_installed, here version
        // 2.
        assertTrue(path, path.endsWith(".flutter_installed/" + SAMPLE + "_2.zip"));
        try (ZipFile zip = new ZipFile(path)) {
            assertNotNull(zip.getEntry("manifest.json"));
            assertNotNull(zip.getEntry("app.dill"));
        }
        // The app reports version 1.0.2 and plugin id 1; the second start's query sends these back
        // as id 1 with version 2.
        assertEquals("1.0.2", Dynamicart.getKernelApp(SAMPLE).getVersionCode().toString());
        assertEquals(1, Dynamicart.getKernelApp(SAMPLE).getPluginId());
        waitFor("installed state", () -> sawStatus(SAMPLE, DynamicartStatusCode.INSTALLED));
        assertEquals(DynamicartStatusCode.INSTALLED, Dynamicart.queryState(SAMPLE).getStatus());
        // The request log shows the archive was fetched from the package route for version 2.
        assertTrue(StubServer.requestsFor(DynamicRoutes.HOST).toString().contains("/api/plugin/package/" + SAMPLE + "/2.zip"));

        // next start: the installed app is validated and handed out at once; the query lists it
        newProcess();
        // Counts the config bodies already received, so the wait below only sees the query made by
        // the second start.
        int before = DynamicRoutes.configBodies.size();
        startDynamicart();
        // Checked right after startDynamicart with no wait: on the second start the installed app
        // is handed out at once.
        assertEquals(path, Dynamicart.getKernelAppPath(SAMPLE));
        waitFor("second query", () -> DynamicRoutes.configBodies.size() > before);
        String body = DynamicRoutes.configBodies.get(DynamicRoutes.configBodies.size() - 1);
        assertTrue(body, body.contains("{\"id\":1,\"version\":[2]}"));
    }

    @Test
    public void refusesBadPackagesAndUninstallsOfflineOnes() throws Exception {
        // Three faulty packages: bad.md5 carries an md5 its archive does not match, no.manifest
        // has no manifest.json, and too.new requires min_app_version 99999999.
        write("bad.md5/1/manifest.json", "{\"packageName\":\"bad\",\"pluginId\":7,\"pluginName\":\"bad.md5\",\"pluginVersion\":1,\"version\":\"1.0.0\"}");
        write("bad.md5/1/server.json", "{\"md5\":\"0123456789abcdef0123456789abcdef\"}");
        write("no.manifest/1/readme.txt", "a package without manifest.json");
        write("too.new/3/manifest.json", "{\"packageName\":\"new\",\"pluginId\":9,\"pluginName\":\"too.new\",\"pluginVersion\":3,\"version\":\"1.0.0\"}");
        write("too.new/3/server.json", "{\"min_app_version\":99999999}");
        // The sample written in setUp is served alongside them, so one valid install happens in
        // the same run.
        startDynamicart();
        waitFor("sample installed", () -> Dynamicart.getKernelApp(SAMPLE) != null);
        waitFor("md5 refused", () -> sawStatus("bad.md5", DynamicartStatusCode.VERIFY_FAILED));
        // A package without a manifest still reaches DOWNLOADED, but the null check below shows it
        // is never installed.
        waitFor("no-manifest package handled", () -> sawStatus("no.manifest", DynamicartStatusCode.DOWNLOADED));
        // the refused archive is deleted after its state is posted
        waitFor("refused archive deleted", () -> !new File(RuntimeEnvironment.getApplication().getFilesDir(),
                ".flutter_downloaded/bad.md5_1.zip").exists());
        assertNull(Dynamicart.getKernelApp("bad.md5"));
        assertNull(Dynamicart.getKernelApp("no.manifest"));
        // too.new never appears in the request log, so the minimum-version check refuses it before
        // any download.
        assertFalse(StubServer.requestsFor(DynamicRoutes.HOST).toString().contains("too.new"));

        // the server takes the sample offline: it is uninstalled on the next query
        write(SAMPLE + "/2/server.json", "{\"offline\":true}");
        // The query time is reset by hand because autoDownload is called on the running instance,
        // not through newProcess.
        setStatic(Class.forName("com.bytedance.flutter.dynamicart.http.ServerConfigManager$QueryServerTask"),
                "sLastGetSettingsTime", 0L);
        ServerConfigManager.getInstance().autoDownload();
        waitFor("uninstalled", () -> Dynamicart.getKernelApp(SAMPLE) == null);
        waitFor("uninstalled state", () -> sawStatus(SAMPLE, DynamicartStatusCode.UNINSTALLED));
        // Uninstalling also drops the installed path.
        assertNull(Dynamicart.getKernelAppPath(SAMPLE));

        // The AssertionError fires only if parse returns normally; InvalidDartVersionException
        // ends the check as expected.
        try {
            DartVersion.parse("1x2y3");
            throw new AssertionError("dots are required between the numbers");
        } catch (DartVersion.InvalidDartVersionException expected) {
            // rejected
        }
    }

    @Test
    public void homepageListsKernelAppsAndOpensThem() throws Exception {
        startDynamicart();
        waitFor("installed", () -> Dynamicart.getKernelApp(SAMPLE) != null);
        // setup() takes the activity through create, start and resume before its list is
        // inspected.
        HomepageActivity page = Robolectric.buildActivity(HomepageActivity.class,
                new Intent("com.ss.android.dynamicart.homepage")).setup().get();
        RecyclerView list = page.findViewById(com.ss.android.dynamicart.homepage.R.id.recycler_view);
        // The explicit measure and layout make the RecyclerView bind its rows; findViewByPosition
        // only returns children that have been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(SAMPLE, ((TextView) row.findViewById(com.ss.android.dynamicart.homepage.R.id.plugin_name_txt)).getText().toString());
        // Row 0 is the installed sample, showing the status text used for installed apps.
        assertEquals("已安装", ((TextView) row.findViewById(com.ss.android.dynamicart.homepage.R.id.status_txt)).getText().toString());

        // tapping an installed app opens it on a Flutter route page with its package
        row.performClick();
        // getNextStartedActivity consumes the intent, so each later call sees only activities
        // started after it.
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals("com.bytedance.flutter.vessel.ROUTE", open.getAction());
        assertEquals(Dynamicart.getKernelAppPath(SAMPLE), open.getStringExtra("package_dill_path"));
        // A tap on a row opens the root route "/".
        assertEquals("/", open.getStringExtra("route"));

        // the "open kernel app" button with a typed name
        View fixed = list.getLayoutManager().findViewByPosition(1);
        ((EditText) fixed.findViewById(com.ss.android.dynamicart.homepage.R.id.plugin_edt_txt)).setText(SAMPLE);
        ((EditText) fixed.findViewById(com.ss.android.dynamicart.homepage.R.id.dynamic_route_edt_txt)).setText("/goods");
        // Row 1 is the fixed entry with the name and route fields. The intent it starts carries
        // the typed route, and the typed name as viewToken.
        fixed.findViewById(com.ss.android.dynamicart.homepage.R.id.open_dynamic_btn).performClick();
        Intent byName = shadowOf(page).getNextStartedActivity();
        assertEquals("/goods", byName.getStringExtra("route"));
        assertEquals(SAMPLE, byName.getStringExtra("viewToken"));

        // a QR test link downloads the package and opens it
        String url = "https://" + DynamicRoutes.HOST + "/api/plugin/package/" + SAMPLE + "/2.zip";
        // The intent that startQRCodeTest starts is used to build a second HomepageActivity, which
        // performs the download.
        assertTrue(Dynamicart.startQRCodeTest(page, "flutter://qrcodetest?download_url=" + url + "&package_name=qr.test"));
        Intent qr = shadowOf(page).getNextStartedActivity();
        HomepageActivity qrPage = Robolectric.buildActivity(HomepageActivity.class, qr).setup().get();
        ShadowActivity shadowQr = shadowOf(qrPage);
        final Intent[] opened = new Intent[1];
        waitFor("QR package opened", () -> {
            // Other started intents are skipped, and the wait polls until the route intent
            // appears.
            Intent next = shadowQr.getNextStartedActivity(); // the storage permission request comes first
            if (next != null && "com.bytedance.flutter.vessel.ROUTE".equals(next.getAction())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        // The QR download is saved as qrcode_test.zip under flutter_qrcode_test, and the
        // package_name parameter becomes the viewToken.
        assertTrue(opened[0].getStringExtra("package_dill_path").endsWith("flutter_qrcode_test/qrcode_test.zip"));
        assertEquals("qr.test", opened[0].getStringExtra("viewToken"));
    }

    @Test
    public void homepageGivesEachPluginItsOwnRow() throws Exception {
        startDynamicart();
        HomepageActivity page = Robolectric.buildActivity(HomepageActivity.class,
                new Intent("com.ss.android.dynamicart.homepage")).setup().get();
        RecyclerView list = page.findViewById(com.ss.android.dynamicart.homepage.R.id.recycler_view);
        // Row count before the events. It already includes the fixed rows and any apps that were
        // installed.
        int rows = list.getAdapter().getItemCount();
        // The two plugin names share a prefix ("plugin.a" and "plugin.a1"), with the same status 5
        // and different versions. Each must get its own row rather than being merged.
        DynamicartState first = new DynamicartState("plugin.a", 5);
        first.setVersionCode(12);
        first.setExtra("{}");
        DynamicartState second = new DynamicartState("plugin.a1", 5);
        second.setVersionCode(2);
        second.setExtra("{}");
        page.onStateChanged(first);
        page.onStateChanged(second);
        assertEquals(rows + 2, list.getAdapter().getItemCount());
    }
}
