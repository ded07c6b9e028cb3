/*
 * Sends JSON-described arguments from the test Dart side over a MethodChannel on a Flutter host
 * and checks the decoded values, the error envelopes and the notImplemented replies. The handler
 * echoes the argument map after adding a byte array and a long, so one call exercises the codec in
 * both directions. DartCalls.call keeps running the main looper until the reply is done. A final
 * native-to-Dart call checks the reply seen by the Java side.
 */
package io.flutter.plugin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.app.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** Every channel message passes through the channel's codec both ways and comes out equal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MethodCodecRoundTripTest {

    @Test
    public void valuesAndEnvelopesSurviveTheCodec() throws Exception {
        FlutterActivity host = DartCalls.host();
        MethodChannel echo = new MethodChannel(host.getFlutterView(), "test/echo");
        // The cast selects the handler interface the lambda implements.
        echo.setMethodCallHandler((MethodChannel.MethodCallHandler) (call, result) -> {
            if ("echo".equals(call.method)) {
                Map<String, Object> args = call.arguments();
                // Both added values are ones JSON arguments cannot carry: raw bytes and a number
                // beyond int range.
                args.put("bytes", new byte[]{1, 2, 3});
                // 1L << 40 is 1099511627776, too large for an int, so it has to come back as a
                // Long.
                args.put("big", 1L << 40);
                result.success(args);
            } else if ("fail".equals(call.method)) {
                result.error("E1", "bad " + call.argument("x"), call.arguments);
            } else {
                result.notImplemented();
            }
        });
        DartSide.Reply r = DartCalls.call("test/echo", "echo", "{\"i\":7,\"d\":1.5,\"s\":\"é\",\"b\":true,\"n\":null,\"l\":[1,\"two\",{\"k\":[]}]}");
        Map<?, ?> v = (Map<?, ?>) r.value;
        assertEquals("success", r.kind);
        // Small integers come back as Integer, which is why 7 compares equal here without a long
        // suffix.
        assertEquals(7, v.get("i"));
        assertEquals(1.5, v.get("d"));
        assertEquals("é", v.get("s"));
        assertEquals(true, v.get("b"));
        // A JSON null stays in the map as a key with a null value.
        assertTrue(v.containsKey("n"));
        assertEquals("two", ((List<?>) v.get("l")).get(1));
        assertEquals(1L << 40, v.get("big"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) v.get("bytes"));

        r = DartCalls.call("test/echo", "fail", "{\"x\":3}");
        // An error reply prints as kind, code, message and details, and the details are the
        // original arguments.
        assertEquals("error E1 bad 3 {\"x\":3}", r.toString());
        assertEquals("notImplemented", DartCalls.call("test/echo", "other", null).toString());
        // A channel with no handler also answers notImplemented.
        assertEquals("notImplemented", DartCalls.call("no/such/channel", "x", null).toString());

        // native -> Dart: the stand-in Dart side has no handler and answers notImplemented
        final String[] seen = new String[1];
        echo.invokeMethod("ping", 5, new MethodChannel.Result() {
            public void success(Object o) { seen[0] = "success"; }
            public void error(String c, String m, Object d) { seen[0] = "error"; }
            public void notImplemented() { seen[0] = "notImplemented"; }
        });
        // Checked right after invokeMethod with no wait, so this reply is delivered before the
        // call returns.
        assertEquals("notImplemented", seen[0]);
        // The Dart side keeps a log of what native code sent, shown as channel: method(argument).
        assertTrue(DartSide.SENT.contains("test/echo: ping(5)"));
    }
}
