package com.draberen.mall.common.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.bytedance.mpaas.utils.PrivacyUtils;
import com.draberen.mall.MainFlutterActivity;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** smartisan-store:// links and pushes reach the Dart side through MainFlutterActivity, as the app routes them. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPageRedirectPluginTest {
    private static final String CH = FlutterPageRedirectPlugin.CHANNEL_NAME;

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void linksAndPushesReachDartOrWaitForIt() throws Exception {
        PrivacyUtils.setUserAgreed(true);
        ActivityController<MainFlutterActivity> screen =
                Robolectric.buildActivity(MainFlutterActivity.class, link("smartisan-store://open?page=goods&id=1")).setup();
        assertTrue(DartSide.SENT.contains(CH + ": handlePush(page=goods&id=1)"));
        // Dart had no handler yet: it fetches the link once
        assertEquals("success \"page=goods&id=1\"", DartCalls.call(CH, "getPendingPush", null).toString());
        assertEquals("success null", DartCalls.call(CH, "getPendingPush", null).toString());

        // the running screen gets later links as new intents; no query opens the app only; other schemes are not routed
        screen.newIntent(link("https://shop.example/goods?page=other"));
        screen.newIntent(link("smartisan-store://open"));
        assertEquals(CH + ": handlePush(null)", DartSide.SENT.get(DartSide.SENT.size() - 1));
        FlutterPageRedirectPlugin.getInstance().logout();
        screen.pause();
        assertTrue(DartSide.SENT.contains(CH + ": logout(null)"));
        assertEquals(CH + ": onPause(null)", DartSide.SENT.get(DartSide.SENT.size() - 1));

        // a push while no Flutter screen is up waits for the next one
        screen.stop().destroy();
        assertEquals("notImplemented", DartCalls.call(CH, "getPendingPush", null).kind);
        FlutterPageRedirectPlugin.getInstance().handlePush("page=order");
        Robolectric.buildActivity(MainFlutterActivity.class).setup();
        assertEquals("success \"page=order\"", DartCalls.call(CH, "getPendingPush", null).toString());
    }
}
