/*
 * Checks how DownloadExecutor resumes and fails, using the test server's blacklist file. A partial
 * download sits in the target directory as the md5 hex of the URL plus .tmp. A run that finds it
 * requests only the missing bytes, appends them, and then gives the file its final name. The run
 * helper turns the asynchronous callback into a return value: the File on success, or "code
 * message" on failure.
 */
package com.ss.android.saveu.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.common.utility.DigestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.server.LoggingRoutes;
import stub.server.StubServer;

/** An interrupted download resumes where its temporary file ends (Range), then takes its final name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadExecutorTest {

    private static Object run(Application app, DownloadRequest request) throws InterruptedException {
        // A one-slot queue hands the first callback result from the executor's thread to the test;
        // poll waits up to 60 s, and null means no callback came.
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        request.setDownloadCallback(new DownloadCallback() {
            public void onStart() { }
            public void onSuccess(File file) { result.add(file); }
            public void onFailed(int code, String message) { result.add(code + " " + message); }
        });
        new DownloadExecutor(app).execute(request);
        Object r = result.poll(60, TimeUnit.SECONDS);
        assertTrue("no result", r != null);
        return r;
    }

    @Test
    public void interruptedDownloadResumesWithRangeAndMissingFilesFail() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "dl");
        dir.mkdirs();
        String url = "https://" + LoggingRoutes.SAVEU_HOST + "/files/hijack/blacklist.txt";
        byte[] full = Files.readAllBytes(StubServer.data("logging/files/hijack/blacklist.txt").toPath());

        // the first 10 bytes are already on disk (marked, so a resumed body shows they were kept)
        File tmp = new File(dir, DigestUtils.md5Hex(url.getBytes()) + ".tmp");
        // Ten # characters stand in the place of the first ten bytes; a download from byte 0 would
        // have replaced them, so finding them proves the request started at byte 10.
        Files.write(tmp.toPath(), "##########".getBytes(StandardCharsets.UTF_8));
        Object r = run(app, new DownloadRequest(url, dir.getPath(), "list.txt", false));
        File done = new File(dir, "list.txt");
        assertEquals(done, r);
        byte[] got = Files.readAllBytes(done.toPath());
        // The length equals the served file: 10 kept bytes plus full.length − 10 fetched ones, so
        // nothing was appended twice.
        assertEquals(full.length, got.length);
        assertEquals("##########" + new String(full, 10, full.length - 10, StandardCharsets.UTF_8),
                new String(got, StandardCharsets.UTF_8));
        // After success no temporary file is left beside list.txt.
        assertFalse(tmp.exists());

        // from nothing: the whole file
        done.delete();
        assertEquals(done, run(app, new DownloadRequest(url, dir.getPath(), "list.txt", false)));
        assertArrayEquals(full, Files.readAllBytes(done.toPath()));

        // a missing file fails and names no final file
        assertEquals("-1 network / io exception",
                run(app, new DownloadRequest(url.replace("blacklist", "nothing"), dir.getPath(), "none.txt", false)));
        assertFalse(new File(dir, "none.txt").exists());
    }
}
