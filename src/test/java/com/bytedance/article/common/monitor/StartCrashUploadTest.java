/*
 * Sends a start-crash record through StartCrashUpload and inspects what the stub collector
 * received, counting from the size of LoggingRoutes.collected before the calls. Only the non-empty
 * record may arrive. Its data item holds the log type, the stack and a timestamp. Its header holds
 * the OS, the package name and the aid asserted below.
 */
package com.bytedance.article.common.monitor;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.LoggingRoutes;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A start-crash record goes to the monitor collector as gzip JSON, wrapped with the device header. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartCrashUploadTest {

    @Test
    public void recordReachesTheCollectorWithItsHeader() throws Exception {
        StubServer.start();
        int before = LoggingRoutes.collected.size();
        Application app = RuntimeEnvironment.getApplication();
        StartCrashUpload.getInstance(app).uploadStartCrashInfo(new JSONObject().put("crash_stack", "java.lang.Error: at start"));
        StartCrashUpload.getInstance(app).uploadStartCrashInfo(new JSONObject()); // empty: nothing is sent

        // The count is checked without waiting, so the upload must be done when the call returns;
        // the empty record adds nothing.
        assertEquals(before + 1, LoggingRoutes.collected.size());
        JSONObject body = LoggingRoutes.collected.get(before);
        JSONObject item = body.getJSONArray("data").getJSONObject(0);
        assertEquals("start_crash_log", item.getString("log_type"));
        assertEquals("java.lang.Error: at start", item.getString("crash_stack"));
        assertTrue(item.getLong("timestamp") > 0);
        JSONObject header = body.getJSONObject("header");
        assertEquals("Android", header.getString("os"));
        assertEquals(app.getPackageName(), header.getString("package"));
        assertEquals(13, header.getInt("aid"));
        // The first request to the collector host must be a POST to /monitor/collect/.
        assertTrue(StubServer.requestsFor(LoggingRoutes.COLLECT_HOST).get(0).startsWith("POST collect.example /monitor/collect/"));
    }
}
