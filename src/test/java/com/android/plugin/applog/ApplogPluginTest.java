/*
 * Drives the applog channel as Dart would and checks both ends. An IEventObserver registered on
 * AppLog records what the tracker receives, and atCollector polls the stub server for the upload.
 * Valid onEventV3 and onEvent calls must answer code 0 and reach the tracker, while calls with an
 * empty event or a malformed extJsonStr must answer code -1 and reach neither.
 */
package com.android.plugin.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IEventObserver;

import io.flutter.plugin.common.DartCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

/** applog through the app's start: the tracker the init tasks set up sends the events to the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApplogPluginTest {

    /**
     * Gives up after 1200 rounds with a 50 ms sleep each, so at least 60 s. Each round flushes
     * AppLog and idles the main looper, because Robolectric runs posted work only then, and
     * searches every body posted to the app_log path for the event name.
     */
    private static boolean atCollector(String event) throws InterruptedException {
        for (int i = 0; i < 1200; i++) { // 60 s at least
            AppLog.flush();
            shadowOf(Looper.getMainLooper()).idle();
            for (AnalyticsRoutes.Received r : AnalyticsRoutes.received("/service/2/app_log/")) {
                if (new String(r.body, StandardCharsets.UTF_8).contains(event)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void eventsReachTheTrackerAndBadInputIsRefused() throws Exception {
        final List<String> seen = new ArrayList<>();
        AppLog.addEventObserver(new IEventObserver() {
            @Override
            public void onEvent(String category, String tag, String label, long value, long extValue, String extJson) {
                // Plain events are flattened to category/tag/label/value/extValue/extJson; the
                // onEvent call sends no extValue or extJson, which gives 0 and null.
                seen.add(category + "/" + tag + "/" + label + "/" + value + "/" + extValue + "/" + extJson);
            }

            @Override
            public void onEventV3(String event, JSONObject params) {
                seen.add(event + " " + params);
            }
        });
        StubServer.start();
        DartCalls.appHost();
        assertEquals("success {\"code\":0}", DartCalls.call("applog", "onEventV3",
                "{\"event\":\"goods_click\",\"extJsonStr\":\"{\\\"id\\\":12}\"}").toString());
        assertEquals("success {\"code\":0}", DartCalls.call("applog", "onEvent",
                "{\"category\":\"umeng\",\"event\":\"buy\",\"label\":\"cart\",\"value\":3}").toString());
        assertEquals("[goods_click {\"id\":12}, umeng/buy/cart/3/0/null]", seen.toString());
        assertTrue("event at the collector", atCollector("goods_click"));

        assertEquals("success {\"code\":-1,\"errMsg\":\"event can not be empty\"}",
                DartCalls.call("applog", "onEventV3", "{}").toString());
        assertEquals(-1, ((java.util.Map<?, ?>) DartCalls.call("applog", "onEventV3",
                "{\"event\":\"e\",\"extJsonStr\":\"{oops\"}").value).get("code"));
        // Still 2: neither refused call reached the tracker.
        assertEquals(2, seen.size());
        assertEquals("notImplemented", DartCalls.call("applog", "profileSet", null).kind);
    }
}
