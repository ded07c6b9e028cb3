/*
 * Runs AppLogWrapper against StubServer. Events given before init must reach the app_log collector
 * in one batch whose header carries the device id the register endpoint assigned. waitFor and
 * sentEvent poll and search the requests that AnalyticsRoutes recorded. A second test checks how
 * setAbSDKVersion merges the AppLog vids depending on AppLog.sMode.
 */
package com.ss.android.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.Supplier;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLogWrapperTest {

    /**
     * Calls probe up to 2400 times, 25 ms apart, and returns its first value that is neither null
     * nor Boolean.FALSE, so a probe can say "not yet" with either; throws AssertionError when the
     * rounds run out.
     */
    static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 2400; i++) { // 60 s at least
            T v = probe.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The first event of that name in a batch the collector got, with its batch. */
    static JSONObject[] sentEvent(String list, String key, String name) {
        // Scans the recorded app_log requests in order and returns the first element of the array
        // named list whose field key equals name, paired with the whole body so callers can
        // compare headers and batches; returns null when nothing matches, which waitFor reads as
        // not yet.
        List<AnalyticsRoutes.Received> got = AnalyticsRoutes.received("/service/2/app_log/");
        for (AnalyticsRoutes.Received r : got) {
            JSONObject body = r.json();
            // Bodies that are not JSON or lack the array are skipped instead of failing the scan.
            JSONArray a = body == null ? null : body.optJSONArray(list);
            for (int i = 0; a != null && i < a.length(); i++) {
                if (name.equals(a.optJSONObject(i).optString(key))) {
                    return new JSONObject[]{a.optJSONObject(i), body};
                }
            }
        }
        return null;
    }

    @Test
    public void initRegistersAndEventsOfEachKindReachTheCollectorInOneBatch() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Given before init, the events are queued before the engine can send anything, so the first
        // batch holds them all. (Given after the ids came, an automatic send may take a part of them.)
        JSONObject v3 = new JSONObject().put("_event_v3", 1).put("goods", "phone");
        AppLogWrapper.onEvent(app, "umeng", "wrapper_click", null, 0, 0, v3);
        AppLogWrapper.onEvent(app, "wrapper_legacy", "label");
        AppLogWrapper.recordMiscLog(app, "wrapper_misc", new JSONObject().put("k", 1));
        AppLogWrapper.recordMiscLog(app, "wrapper_empty", new JSONObject()); // empty logs are dropped
        AppLogWrapper.init(app, true, UrlConfig.DEFAULT);

        // the id is the one the register server derives from the header it got
        String did = waitFor(() -> TextUtils.isEmpty(AppLogWrapper.getServerDeviceId()) ? null : AppLogWrapper.getServerDeviceId());
        JSONObject header = AnalyticsRoutes.received("/service/2/device_register/").get(0).json().getJSONObject("header");
        // Expected id is AnalyticsRoutes.idOf applied to "aid|openudid|clientudid" taken from the
        // first register header.
        assertEquals(String.valueOf(AnalyticsRoutes.idOf(header.getString("aid") + "|"
                + header.getString("openudid") + "|" + header.getString("clientudid"))), did);
        assertFalse(AppLogWrapper.isBadDeviceId(did));
        // "0" counts as a bad device id, while the id assigned by the server does not.
        assertTrue(AppLogWrapper.isBadDeviceId("0"));

        JSONObject[] click = waitFor(() -> sentEvent("event_v3", "event", "wrapper_click"));
        assertEquals("phone", click[0].getJSONObject("params").getString("goods"));
        assertFalse(click[0].getJSONObject("params").has("_event_v3")); // marker stripped from the copy
        assertTrue(v3.has("_event_v3")); // caller's object untouched
        assertEquals(did, click[1].getJSONObject("header").getString("device_id"));
        // No waiting here: the legacy event is expected in a batch that has already arrived with
        // the v3 event.
        JSONObject[] legacy = sentEvent("event", "tag", "wrapper_legacy");
        assertNotNull(legacy);
        assertEquals("umeng", legacy[0].getString("category"));
        // Equal bodies mean the legacy event and the v3 event were sent in the same request.
        assertEquals(click[1].toString(), legacy[1].toString()); // same batch
        assertNotNull(sentEvent("log_data", "log_type", "wrapper_misc"));
        // The empty misc log never appears in any batch.
        assertEquals(null, sentEvent("log_data", "log_type", "wrapper_empty"));
    }

    @Test
    public void abVersionMergesTheVidsInTestModesOnly() {
        // With sMode 1, new vid 200 and old vid 100, "100,300" comes back as two ids with 200 in
        // place of 100.
        AppLog.sMode = 1;
        AppLog.sNewVid = "200";
        AppLog.sOldVid = "100";
        AppLogWrapper.setAbSDKVersion("100,300");
        assertEquals(2, AppLogWrapper.getAbSDKVersion().split(",").length);
        assertTrue(AppLogWrapper.getAbSDKVersion().contains("200"));
        assertFalse(AppLogWrapper.getAbSDKVersion().contains("100"));
        AppLog.sMode = 0;
        // With sMode 0 the value is kept exactly as given.
        AppLogWrapper.setAbSDKVersion("100,300");
        assertEquals("100,300", AppLogWrapper.getAbSDKVersion());
    }
}
