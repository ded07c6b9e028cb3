package com.bytedance.frameworks.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.framwork.core.monitor.MonitorUtils;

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
        for (int i = 0; i < 800; i++) {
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
        MonitorLogSender.setReportUrls(Collections.singletonList("https://metrics-1.example/monitor/refused/"));
        MonitorLog log = new MonitorLog(app);
        log.setHeaderInfo(new JSONObject().put("aid", "13"));
        log.setReportInterval(1);
        MonitorDBHelper db = log.getMonitorDBHelper();

        log.logSend("image_monitor", new JSONObject().put("url", "a.png").put("duration", 120));
        // the collector refuses: the row stays stored
        waitFor(() -> StubServer.requests.toString().contains("/monitor/refused/") ? Boolean.TRUE : flushAgain(log));
        assertEquals(1, db.getEventCount(null));

        MonitorLogSender.setReportUrls(Collections.singletonList(MonitorUtils.DEFAULT_REPORT_URL));
        log.monitorCount("launch", 1);
        log.monitorCount("launch", 2);
        log.monitorDuration("page_load", 100);
        log.monitorDuration("page_load", 300);
        Thread.sleep(1100);
        log.flush();
        waitFor(() -> db.getEventCount(null) == 0 ? Boolean.TRUE : flushAgain(log));

        JSONObject data = null, count = null, timer = null;
        List<AnalyticsRoutes.Received> got = AnalyticsRoutes.received("/monitor/collect/");
        for (AnalyticsRoutes.Received r : got) {
            JSONObject body = r.json();
            assertEquals("13", body.getJSONObject("header").getString("aid"));
            data = body.has("data") ? body.getJSONArray("data").getJSONObject(0) : data;
            count = body.has("count") ? body.getJSONArray("count").getJSONObject(0) : count;
            timer = body.has("timer") ? body.getJSONArray("timer").getJSONObject(0) : timer;
        }
        assertEquals("a.png", data.getString("url"));
        assertTrue(data.has("log_id"));
        assertEquals("launch", count.getString("key"));
        assertEquals(3.0, count.getDouble("value"), 0.001);
        assertEquals(200.0, timer.getDouble("value"), 0.001);
        assertEquals(2, timer.getInt("count"));
        log.quit();
    }

    private static Boolean flushAgain(MonitorLog log) {
        log.flush();
        return null;
    }
}
