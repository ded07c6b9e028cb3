package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draberen.mall.MainFlutterActivity;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (its own application, consent, MainFlutterActivity) registers every channel the Dart side calls. */
@RunWith(RobolectricTestRunner.class)
public class GeneratedPluginRegistrantTest {

    @Test
    public void theAppHostRegistersEachPluginChannelOnce() throws Exception {
        MainFlutterActivity host = DartCalls.appHost();
        for (String channel : new String[]{"utils", "pay", "applog", "monitor", "tt_network", "bd_update", "alog",
                "com.draberen.mall/native_api", "com.draberen.mall/oauth_login", "com.draberen.mall/page_redirect"}) {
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
