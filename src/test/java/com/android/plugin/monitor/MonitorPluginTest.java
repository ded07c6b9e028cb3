/*
 * Checks the monitor channel against ProtocolProvider's process-wide registry. The first test
 * clears any monitor factory so the plugin falls back to its default, and it counts what lands in
 * MonitorUtils' batch. The second test registers a recording proxy and checks which MonitorParam
 * field each Dart argument fills, with JSON strings arriving as JSONObjects. Each test registers
 * its factory before DartCalls.host(), and the second clears its factory at the end, so neither
 * test leaves the other's monitor behind.
 */
package com.android.plugin.monitor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.valneren.flutter.em.ProtocolProvider;
import com.valneren.flutter.monitorprotocol.MonitorParam;
import com.valneren.flutter.monitorprotocol.MonitorProtocol;

import io.flutter.plugin.common.DartCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric with a plain android.app.Application as the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorPluginTest {

    @Test
    public void defaultMonitorTakesTheRecords() throws Exception {
        // Registering null removes both the factory and any cached instance, so getProtocol
        // returns null and the plugin loads its default monitor.
        ProtocolProvider.getInstance().registerProtocolFactory("protocol_monitor", null);
        DartCalls.host();
        int before = MonitorUtils.batch().size();
        assertEquals("success null", DartCalls.call("monitor", "monitorEvent",
                "{\"serviceName\":\"page\",\"category\":\"{\\\"a\\\":1}\",\"metric\":\"{\\\"t\\\":2}\"}").toString());
        assertEquals("success null", DartCalls.call("monitor", "monitorCommonLog",
                "{\"logType\":\"flutter_log\",\"extraLog\":\"{\\\"x\\\":1}\"}").toString());
        // Two accepted calls add two records. The count is taken relative to before because the
        // batch may already hold entries.
        assertEquals(before + 2, MonitorUtils.batch().size());
        assertEquals("success {\"code\":-1,\"errMsg\":\"errorString is empty\"}",
                DartCalls.call("monitor", "reportDartError", "{}").toString());
        // no ALog directory configured here: the upload is refused
        assertEquals("success false", DartCalls.call("monitor", "uploadAlog",
                "{\"scene\":\"s\",\"beginTime\":1700000000000,\"endTime\":1700000600000}").toString());
        assertEquals("notImplemented", DartCalls.call("monitor", "nope", null).kind);
    }

    @Test
    public void eachArgumentLandsInTheFieldTheMonitorReads() throws Exception {
        final List<MonitorParam> params = new ArrayList<>();
        // The handler records the first argument of every MonitorProtocol call. The boolean that
        // add returns is discarded because every method in the interface is void.
        ProtocolProvider.getInstance().registerProtocolFactory("protocol_monitor",
                () -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MonitorProtocol.class},
                        (proxy, method, args) -> params.add((MonitorParam) args[0])));
        DartCalls.host();
        DartCalls.call("monitor", "monitorEvent", "{\"serviceName\":\"s\",\"category\":\"{\\\"c\\\":1}\","
                + "\"metric\":\"{\\\"m\\\":2}\",\"extraLog\":\"{\\\"e\\\":3}\"}");
        DartCalls.call("monitor", "monitorDuration", "{\"serviceName\":\"s\",\"duration\":\"{\\\"d\\\":4}\",\"extraLog\":\"{\\\"e\\\":5}\"}");
        DartCalls.call("monitor", "monitorStatusAndDuration", "{\"serviceName\":\"s\",\"status\":1,\"extraLog\":\"{\\\"e\\\":6}\"}");
        assertEquals("{\"c\":1} {\"m\":2} {\"e\":3}", params.get(0).category + " " + params.get(0).metric + " " + params.get(0).extraLog);
        assertEquals("{\"d\":4} {\"e\":5}", params.get(1).duration + " " + params.get(1).extraLog);
        assertEquals("1 {\"e\":6}", params.get(2).status + " " + params.get(2).extraLog);
        // Clears the registration so the proxy does not stay in the shared registry for later
        // tests.
        ProtocolProvider.getInstance().registerProtocolFactory("protocol_monitor", null);
    }
}
