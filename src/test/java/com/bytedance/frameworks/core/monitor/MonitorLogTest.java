/*
 * Checks that monitor logs survive a refused upload and are sent and deleted after a successful
 * one. A log sent while the only report URL is refused stays in the database. After switching to
 * the default URL, count and duration records are added and everything is flushed until the
 * database is empty. The received bodies are then summed, since the sender may split the records
 * across posts. waitFor polls as in the event test, and flushAgain flushes and returns null so
 * each round of polling flushes once more.
 */
package com.bytedance.frameworks.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorLogTest {

    static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        // 2400 polls with 25 ms sleeps wait at least 60 s before failing.
        for (int i = 0; i < 2400; i++) { // 60 s at least
            T v = probe.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void logsAreStoredSentInBatchesAndDeletedOnlyAfterSuccess() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Every upload goes to the refused path until the URL list is replaced below.
        MonitorLogSender.setReportUrls(Collections.singletonList("https://metrics-1.example/monitor/refused/"));
        MonitorLog log = new MonitorLog(app);
        log.setHeaderInfo(new JSONObject().put("aid", "13"));
        log.setReportInterval(1);
        MonitorDBHelper db = log.getMonitorDBHelper();

        log.logSend("image_monitor", new JSONObject().put("url", "a.png").put("duration", 120));
        // the collector refuses: the row stays stored
        waitFor(() -> StubServer.requests.toString().contains("/monitor/refused/") ? Boolean.TRUE : flushAgain(log));
        // The refused upload left the single image_monitor row stored.
        assertEquals(1, db.getEventCount(null));

        MonitorLogSender.setReportUrls(Collections.singletonList(MonitorUtils.DEFAULT_REPORT_URL));
        log.monitorCount("launch", 1);
        log.monitorCount("launch", 2);
        log.monitorDuration("page_load", 100);
        log.monitorDuration("page_load", 300);
        Thread.sleep(1100);
        log.flush();
        // Polling flushes until the row count reaches 0, so the old row and the new records must
        // all have been accepted.
        waitFor(() -> db.getEventCount(null) == 0 ? Boolean.TRUE : flushAgain(log));

        // the sums are taken whenever the sender thread passes, which may fall between two calls:
        // what is sure is the total of the records
        JSONObject data = null;
        double launches = 0, loadMs = 0;
        int loads = 0;
        List<AnalyticsRoutes.Received> got = AnalyticsRoutes.received("/monitor/collect/");
        for (AnalyticsRoutes.Received r : got) {
            JSONObject body = r.json();
            assertEquals("13", body.getJSONObject("header").getString("aid"));
            // The data entry is kept from whichever body carries one, the image_monitor log sent
            // again after the URL change.
            data = body.has("data") ? body.getJSONArray("data").getJSONObject(0) : data;
            JSONArray count = body.optJSONArray("count"), timer = body.optJSONArray("timer");
            for (int i = 0; count != null && i < count.length(); i++) {
                assertEquals("launch", count.getJSONObject(i).getString("key"));
                launches += count.getJSONObject(i).getDouble("value");
            }
            for (int i = 0; timer != null && i < timer.length(); i++) {
                // Each timer entry gives a mean value and a count, so value × count restores the
                // sum; 100 and 300 give 400 over 2 loads whether sent in one entry or two.
                loadMs += timer.getJSONObject(i).getDouble("value") * timer.getJSONObject(i).getInt("count");
                loads += timer.getJSONObject(i).getInt("count");
            }
        }
        assertEquals("a.png", data.getString("url"));
        assertTrue(data.has("log_id"));
        // 1 + 2 launches = 3, however the counts were split between bodies.
        assertEquals(3.0, launches, 0.001);
        assertEquals(2, loads);
        assertEquals(200.0, loadMs / loads, 0.001);
        log.quit();
    }

    /**
     * Returning null, never a value, keeps waitFor polling after each flush.
     */
    private static Boolean flushAgain(MonitorLog log) {
        log.flush();
        return null;
    }
}
