/*
 * Checks that SdkSlardarMonitor caches events reported before a successful init and later sends
 * them, along with new events, to the monitor collect endpoint of StubServer. An init with null
 * params is refused and leaves the caches intact; the second init copies some of the given params
 * into the request header. Received data entries are grouped by service to check each event's
 * category fields.
 */
package com.ss.android.common.slardar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkSlardarMonitorTest {

    @Test
    public void eventsCachedBeforeInitAreReplayedAndSentWithTheCommonParams() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Reported before any init, so these two events can only arrive through the caches.
        SdkSlardarMonitor.monitorUnsupportApiEvent("x.getBattery");
        SdkSlardarMonitor.monitorRegisterError("timeout");
        SdkSlardarMonitor.init(app, null); // refused: no params, the caches stay
        assertNull(SdkSlardarMonitor.getInstance());

        SdkSlardarMonitor.init(app, new JSONObject().put("device_id", "42").put("app_version", "1.0")
                .put("channel", "local").put("os", "not copied"));
        // A dau event sent after init; its category must carry the date and no session_id.
        SdkSlardarMonitor.monitorDauEvent("dau", 20240101L, 1, 0, null);
        // Flushes the monitor for that app id so queued entries are posted before the received
        // requests are read; the call must return true.
        assertTrue(SDKMonitorUtils.getInstance("YOUR_SLARDAR_APP_ID").flush());

        Map<String, JSONObject> byService = new HashMap<>();
        for (AnalyticsRoutes.Received r : AnalyticsRoutes.received("/monitor/collect/")) {
            JSONObject body = r.json();
            // Each request header carries device_id 42 from the params, and the "os" param is not
            // copied.
            assertEquals("42", body.getJSONObject("header").getString("device_id"));
            assertTrue(!body.getJSONObject("header").has("os"));
            JSONArray data = body.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // Entries are keyed by service, so a later entry of the same service replaces an
                // earlier one in the map.
                byService.put(data.getJSONObject(i).getString("service"), data.getJSONObject(i));
            }
        }
        assertEquals("x.getBattery", byService.get("unsupport_api").getJSONObject("category").getString("api"));
        assertEquals("timeout", byService.get("register_error").getJSONObject("category").getString("error"));
        JSONObject dau = byService.get("dau").getJSONObject("category");
        assertEquals(20240101L, dau.getLong("date"));
        assertTrue(!dau.has("session_id"));
    }
}
