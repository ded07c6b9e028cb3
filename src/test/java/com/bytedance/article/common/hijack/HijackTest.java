/*
 * Exercises Hijack's host blacklist. A list file is written under the app's files folder before
 * hijackInit, then updateHijackInfo is given version, md5 and url JSON that points at the stub
 * server. Loading and downloading run off the test thread, so each step waits either for a match
 * to show or for the server to see the request and the downloader's pool to go idle. A failed md5
 * check must leave the old list and no temporary file. A passing one replaces the list and stores
 * the info in shared preferences.
 */
package com.bytedance.article.common.hijack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stub.server.LoggingRoutes;
import stub.server.StubServer;

/** The hijack host list: loaded from its file, replaced by an md5-checked download, matched by exact host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HijackTest {

    /**
     * Polls every 20 ms at most 3000 times, then asserts the condition once more so a timeout
     * fails with the given description.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // 60 s at least
            Thread.sleep(20);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /** No file of the small-file downloader (hijack lists, patches) is being fetched or checked. */
    public static boolean downloadsIdle() {
        // Reads the downloader's private static EXECUTOR by reflection; an active count of zero
        // means no download task is running. A missing field fails as AssertionError.
        try {
            java.lang.reflect.Field pool = com.ss.android.saveu.patch.TTDownloader.class.getDeclaredField("EXECUTOR");
            pool.setAccessible(true);
            return ((java.util.concurrent.ThreadPoolExecutor) pool.get(null)).getActiveCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listLoadsUpdatesFromAnMd5CheckedDownloadAndMatchesHosts() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The list is read from this folder name, spelled as it is here.
        File dir = new File(app.getFilesDir(), "hijckBlacklist");
        dir.mkdirs();
        // One host per line; this host must match after the first load.
        Files.write(new File(dir, "hijack.json").toPath(), "old.bad.example\n".getBytes(StandardCharsets.UTF_8));

        Hijack hijack = Hijack.hijackInit(app);
        waitFor("list read", () -> hijack.isMatchBlackList("https://old.bad.example/a"));

        File served = StubServer.data("logging/files/hijack/blacklist.txt");
        String url = "https://" + LoggingRoutes.SAVEU_HOST + "/files/hijack/blacklist.txt";
        // a download whose md5 does not match the announced one is dropped: the list stays
        int before = StubServer.requestsFor(LoggingRoutes.SAVEU_HOST).size();
        hijack.updateHijackInfo(new JSONObject().put("versioncode", 1).put("md5", "0123456789abcdef0123456789abcdef").put("url", url));
        // Waiting for both the request and an idle pool makes sure the md5 check has run before
        // the checks below.
        waitFor("bad download", () -> StubServer.requestsFor(LoggingRoutes.SAVEU_HOST).size() > before && downloadsIdle());
        // The rejected download leaves no temporary file behind.
        assertFalse(new File(dir, "hijack_temp.json").exists());
        assertTrue(hijack.isMatchBlackList("https://old.bad.example/a"));
        assertFalse(hijack.isMatchBlackList("http://popup.bad.example/"));

        // the right md5: the downloaded list replaces the old one (lines trimmed, blanks skipped)
        hijack.updateHijackInfo(new JSONObject().put("versioncode", 2).put("md5", LoggingRoutes.md5(served)).put("url", url));
        // versioncode 2 with the served file's real md5; a match on a URL with a path and query
        // shows that hosts are compared, not whole URLs.
        waitFor("list replaced", () -> hijack.isMatchBlackList("http://popup.bad.example/x?y=1"));
        assertTrue(hijack.isMatchBlackList("https://inject.bad.example/"));
        assertFalse(hijack.isMatchBlackList("https://old.bad.example/a"));
        // A subdomain of hijack.bad.example and an ftp URL for it both give no match.
        assertFalse(hijack.isMatchBlackList("https://sub.hijack.bad.example/"));
        assertFalse(hijack.isMatchBlackList("ftp://hijack.bad.example/"));
        // The accepted info, versioncode 2 included, is kept in the preferences.
        assertTrue(app.getSharedPreferences("hijack_html_black_list_table", 0)
                .getString("hijack_black_list_info", "").contains("\"versioncode\":2"));
    }
}
