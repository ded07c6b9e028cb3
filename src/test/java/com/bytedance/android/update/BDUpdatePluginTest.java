/*
 * Drives the update plugin through its bd_update Dart channel against a local stub server. publish
 * writes an APK and a release.json into the server's data folder under update/, and registers the
 * archive's version code with the shadow package manager. Tests then call fetchUpdateInfo, which
 * answers "{}" or a JSON summary of the release, and update, which downloads and checks the APK
 * and starts an install intent on the host activity. setUp points the stub.data property at a
 * fresh folder per test and tearDown restores the earlier value, so no test sees another's
 * release.
 */
package com.bytedance.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.bytedance.android.update.impl.ActiveUpdateChecker;
import com.ss.android.common.app.permission.PermissionsManager;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDUpdatePluginTest {

    /**
     * Bytes written as the published APK; the download test compares the downloaded file with
     * them, both read as UTF-8 text.
     */
    private static final byte[] APK = "stand-in APK bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Value of the stub.data property before this test, or null when it was unset; tearDown puts
     * it back.
     */
    private String savedData;
    /**
     * Per-test folder the stub server serves from; publish writes into its update subfolder.
     */
    private File data;
    /**
     * Activity the Dart calls run against; started activities and permission requests are read
     * from its shadow.
     */
    private FlutterActivity host;

    @Before
    public void setUp() throws Exception {
        // Starts the local server that answers the update host's requests.
        StubServer.start();
        savedData = System.getProperty("stub.data");
        data = Files.createTempDirectory("update-data").toFile();
        // Redirects the server's data root to this test's folder.
        System.setProperty("stub.data", data.getAbsolutePath());
        // as LaunchApplication.initBDUpdate configures it
        BDUpdatePlugin.init(new BDUpdateConfig().setFileProviderAuthority("com.draberen.smartisanstore.fileprovider")
                .setNotificationTitle("正在下载最新版本"));
        host = DartCalls.host();
        // FileProvider keeps its roots in a static cache; each test has its own files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is read by reflection; if sCache is absent from
        // FileProvider, setUp fails with NoSuchFieldException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // A null saved value means the property was absent, so it is cleared rather than set.
        if (savedData == null) {
            System.clearProperty("stub.data");
        } else {
            System.setProperty("stub.data", savedData);
        }
    }

    /**
     * Publishes a release with the given version_code and force_update 0, and adds md5 only when
     * it is non-null. For example, publish(installed + 1, null) gives a release one version above
     * the app with no checksum. Each call overwrites both files, so the last call wins.
     */
    private void publish(int versionCode, String md5) throws Exception {
        File dir = new File(data, "update");
        dir.mkdirs();
        Files.write(new File(dir, "app.apk").toPath(), APK);
        Files.write(new File(dir, "release.json").toPath(), ("{\"apk\":\"app.apk\",\"version_code\":" + versionCode
                + ",\"version_name\":\"1.3.4\",\"title\":\"New shop\",\"whats_new\":\"Faster pages\",\"force_update\":0"
                + (md5 == null ? "" : ",\"md5\":\"" + md5 + "\"") + "}").getBytes(StandardCharsets.UTF_8));
        // the device's reading of the downloaded archive: its versionCode
        PackageInfo info = new PackageInfo();
        info.packageName = host.getPackageName();
        info.versionCode = versionCode;
        // The archive info is registered at the path the plugin downloads to, so the version check
        // after a download reads versionCode from here and not from the APK bytes.
        shadowOf(host.getPackageManager()).setPackageArchiveInfo(AppUpdateHelper.getDefaultApkPath(host), info);
    }

    /**
     * Waits up to 60 s for any activity start.
     */
    private Intent waitForStartedActivity() throws InterruptedException {
        return waitForStartedActivity(60000);
    }

    /**
     * Polls every 20 ms. Each round idles the main looper so posted work runs, then takes the next
     * started activity. Returns null once millis have passed with no start.
     */
    private Intent waitForStartedActivity(long millis) throws InterruptedException {
        ShadowActivity shadow = shadowOf(host);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadow.getNextStartedActivity();
            if (i != null) {
                return i;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Version code of the app as the package manager reports it; releases are published relative
     * to it.
     */
    private static int installedVersionCode(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }

    @Test
    public void fetchUpdateInfoAnswersPublishedVersionOrEmpty() throws Exception {
        // nothing published: "{}"
        DartSide.Reply none = DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        assertEquals("success", none.kind);
        assertEquals("{}", none.value);

        // One above the installed code makes the release newer than the app, so it is offered.
        publish(installedVersionCode(host) + 1, null);
        DartSide.Reply reply = DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        // The success value is a JSON string; version, title, content and forceUpdate carry
        // release.json's version_name, title, whats_new and force_update.
        JSONObject info = new JSONObject((String) reply.value);
        assertEquals("1.3.4", info.getString("version"));
        assertEquals("New shop", info.getString("title"));
        assertEquals("Faster pages", info.getString("content"));
        assertEquals(0, info.getInt("forceUpdate"));
        // The first request to the update host must be the version-check GET under
        // /check_version/v6/.
        assertTrue(StubServer.requestsFor("update.example").get(0).startsWith("GET update.example /check_version/v6/"));

        // active check: the same version is offered once per activeCheckDuration, a forced one always
        DartSide.Reply again = DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":true}");
        // The first active check offers the release, and the check right after it answers "{}".
        assertTrue(((String) again.value).contains("1.3.4"));
        assertEquals("{}", DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":true}").value);
    }

    @Test
    public void activeCheckOffersTheSameVersionAgainOnceTheDurationHasPassed() throws Exception {
        publish(installedVersionCode(host) + 1, null);
        assertTrue(((String) DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":true}").value).contains("1.3.4"));
        // The active checker keeps its last reminder time under REMIND_TIME in the bd_update
        // preferences; moving that value back stands for elapsed time.
        SharedPreferences sp = host.getSharedPreferences("bd_update", Context.MODE_PRIVATE);
        long duration = BDUpdatePlugin.config().getActiveCheckDuration();
        // With stored time T, the first edit below sets T - duration + 1 h, and the second
        // subtracts 2 h more, giving T - duration - 1 h.
        long hour = 60L * 60 * 1000;
        // checked again an hour before the duration is up: nothing to offer yet
        sp.edit().putLong(ActiveUpdateChecker.REMIND_TIME, sp.getLong(ActiveUpdateChecker.REMIND_TIME, 0) - duration + hour).commit();
        // At T - duration + 1 h only duration minus one hour seems to have passed, so nothing is
        // offered.
        assertEquals("{}", DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":true}").value);
        // two hours later the duration since the offer has passed: offered again
        sp.edit().putLong(ActiveUpdateChecker.REMIND_TIME, sp.getLong(ActiveUpdateChecker.REMIND_TIME, 0) - 2 * hour).commit();
        // At T - duration - 1 h the duration was passed an hour ago, so the same version is
        // offered again.
        assertTrue(((String) DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":true}").value).contains("1.3.4"));
    }

    @Test
    public void updateDownloadsVerifiesAndInstalls() throws Exception {
        publish(installedVersionCode(host) + 1, null);
        // With installs allowed, update goes to the install intent without a permission request.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        // The release is fetched first, then update must reply true.
        assertEquals(true, DartCalls.call("bd_update", "update", null).value);

        // The install intent appears only after the download finishes and its checks pass, hence
        // the wait.
        Intent install = waitForStartedActivity();
        assertNotNull("install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the configured FileProvider authority.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.draberen.smartisanstore.fileprovider", install.getData().getAuthority());
        File apk = new File(AppUpdateHelper.getDefaultApkPath(host));
        assertEquals(new String(APK, StandardCharsets.UTF_8), new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification channel with id update must exist once the download has run.
        assertNotNull("progress channel", nm.getNotificationChannel("update"));
        // The APK was fetched from the release's apk path on the update host.
        assertTrue(StubServer.requestsFor("update.example").toString().contains("/apk/app.apk"));
    }

    @Test
    public void refusesWrongMd5AndOlderApkAndAsksForInstallPermission() throws Exception {
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        // a published md5 that does not match the APK: downloaded, never installed
        publish(installedVersionCode(host) + 1, "00000000000000000000000000000000");
        DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        DartCalls.call("bd_update", "update", null);
        // A 3 s wait with no started activity shows the checksum mismatch stopped the install.
        assertNull(waitForStartedActivity(3000));

        // the right md5 but an APK older than the installed app: not installed either
        publish(installedVersionCode(host) + 1, null);
        // publish registered the new version code; it is replaced here by one below the installed
        // app, so the version check after the download refuses the archive.
        PackageInfo older = new PackageInfo();
        older.versionCode = installedVersionCode(host) - 1;
        shadowOf(host.getPackageManager()).setPackageArchiveInfo(AppUpdateHelper.getDefaultApkPath(host), older);
        DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        DartCalls.call("bd_update", "update", null);
        assertNull(waitForStartedActivity(3000));

        // without the install permission: denied -> settings page for 1123 -> allowed -> install
        publish(installedVersionCode(host) + 1, null);
        // Without the permission, update must ask for REQUEST_INSTALL_PACKAGES instead of
        // installing.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        DartCalls.call("bd_update", "fetchUpdateInfo", "{\"isActive\":false}");
        DartCalls.call("bd_update", "update", null);
        // Polls up to 60 s for the permission request, idling the main looper each round.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(host).getLastRequestedPermission() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, asked.requestedPermissions[0]);
        // A denial is delivered through the permissions manager; the plugin must then open the
        // unknown-sources settings page for a result.
        PermissionsManager.getInstance().notifyPermissionsChange(host, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The request code of that settings page is asserted exactly as given.
        assertEquals(1123, settings.requestCode);
        // Allowing installs before the result comes back lets the plugin's re-check pass and the
        // install start.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(host).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = waitForStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertFalse(install.getData().toString().isEmpty());
    }
}
