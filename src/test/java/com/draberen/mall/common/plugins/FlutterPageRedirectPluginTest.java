package com.draberen.mall.common.plugins;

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
public class FlutterPageRedirectPluginTest {

    @Test
    public void pushesReachDartOrWaitForIt() throws Exception {
        FlutterPageRedirectPlugin plugin = FlutterPageRedirectPlugin.getInstance();
        plugin.handlePush("page=goods&id=1"); // no Flutter screen yet: kept
        FlutterActivity host = DartCalls.host();
        plugin.registerWith(host.registrarFor("com.draberen.mall.common.plugins.FlutterPageRedirectPlugin"));
        assertEquals("success \"page=goods&id=1\"", DartCalls.call(FlutterPageRedirectPlugin.CHANNEL_NAME, "getPendingPush", null).toString());
        assertEquals("success null", DartCalls.call(FlutterPageRedirectPlugin.CHANNEL_NAME, "getPendingPush", null).toString());

        plugin.handlePush("page=order");
        plugin.logout();
        assertTrue(DartSide.SENT.contains(FlutterPageRedirectPlugin.CHANNEL_NAME + ": handlePush(page=order)"));
        assertTrue(DartSide.SENT.contains(FlutterPageRedirectPlugin.CHANNEL_NAME + ": logout(null)"));
        plugin.onDestory();
        assertEquals("notImplemented", DartCalls.call(FlutterPageRedirectPlugin.CHANNEL_NAME, "getPendingPush", null).kind);
    }
}
