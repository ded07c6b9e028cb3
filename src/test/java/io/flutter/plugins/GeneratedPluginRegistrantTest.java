package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeneratedPluginRegistrantTest {

    @Test
    public void registersEachPluginChannelOnce() throws Exception {
        FlutterActivity host = DartCalls.host();
        for (String channel : new String[]{"utils", "pay", "applog", "monitor", "tt_network"}) {
            assertTrue(channel, DartSide.channels().contains(channel));
        }
        assertTrue(host.hasPlugin("com.draberen.plugin.pay.PayPlugin"));
        GeneratedPluginRegistrant.registerWith(host); // a second time does nothing (no key clash)

        // utils.getUA: the WebView user agent; anything else is not implemented
        DartSide.Reply ua = DartCalls.call("utils", "getUA", null);
        assertEquals("success", ua.kind);
        assertTrue(String.valueOf(ua.value), String.valueOf(ua.value).length() > 0);
        assertEquals("notImplemented", DartCalls.call("utils", "getIp", null).kind);
    }
}
