/*
 * Sends a monitor event from the Dart side over the monitor channel, makes the SDK monitor flush,
 * and searches the stub collector's received bodies for the service name and the category value.
 * The stub server is started before the host so the flush has a collector to post to.
 */
package com.bytedance.flutter.vessel.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import io.flutter.plugin.common.DartCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

/** "vessel/monitor": a Dart monitor event reaches the SDK monitor and its collector. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPluginTest {

    @Test
    public void monitorEventIsCollected() throws Exception {
        StubServer.start();
        DartCalls.appHost();
        // Category and metric are JSON text inside the JSON arguments, hence the double escaping;
        // extraLog is not JSON, yet the call still replies success with null.
        assertEquals("success null", DartCalls.call("vessel/monitor", "monitorEvent", "{\"serviceName\":\"dart_page_load\","
                + "\"category\":\"{\\\"page\\\":\\\"home\\\"}\",\"metric\":\"{\\\"cost\\\":12}\",\"extraLog\":\"not json\"}").toString());
        // Flushing makes the upload happen before the collector's bodies are read.
        SDKMonitorUtils.getInstance("YOUR_SDK_APP_ID").flush();
        StringBuilder got = new StringBuilder();
        // All bodies posted to the collect path are joined, so both values may sit in any of them.
        for (AnalyticsRoutes.Received r : AnalyticsRoutes.received("/monitor/collect/")) {
            got.append(new String(r.body, StandardCharsets.UTF_8));
        }
        assertTrue(got.toString(), got.toString().contains("dart_page_load") && got.toString().contains("home"));
        // An unknown method name is answered as not implemented.
        assertEquals("notImplemented", DartCalls.call("vessel/monitor", "other", null).toString());
    }
}
