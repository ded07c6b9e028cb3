/*
 * Follows one route page through a full round trip. Dart asks for a native route URL, and the host
 * starts the route activity with the URL's path in its "route" extra. The test builds that
 * activity from the captured intent. Once the route channel reports ready, a navigateTo message
 * carrying the page's unique name goes to Dart, and popFlutterView with that name finishes the
 * page.
 */
package com.bytedance.flutter.vessel.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draberen.mall.MainFlutterActivity;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** "tt_route_app": Dart opens a native route page, the page's Dart side gets its route, Dart closes it. */
@RunWith(RobolectricTestRunner.class)
public class RouteAppPluginTest {

    @Test
    public void openNativeRouteStartsARoutePageThatDartNavigatesTo() throws Exception {
        MainFlutterActivity main = DartCalls.appHost();
        // The version is returned as a JSON string value, hence the quotes inside the expected
        // text.
        assertEquals("success \"Android 15\"", DartCalls.call("tt_route_app", "getPlatformVersion", null).toString());
        assertEquals("success null", DartCalls.call("tt_route_app", "openNativeRoute",
                "{\"openUrl\":\"default-flutter://app/goods/detail?id=7\",\"extras\":{\"from\":\"home\"}}").toString());
        // Robolectric records started activities instead of running them, so the route page's
        // intent is read back here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FlutterRouteActivity.class.getName() + " /goods/detail",
                intent.getComponent().getClassName() + " " + intent.getStringExtra("route"));

        // setup takes the activity through create, start and resume, so its view exists before the
        // ready call.
        ActivityController<FlutterRouteActivity> page = Robolectric.buildActivity(FlutterRouteActivity.class, intent).setup();
        DartSide.SENT.clear();
        // the page's own view answers now; once Dart's router is ready the page's route is pushed
        assertEquals("success null", DartCalls.call("tt_route_app", "onRouteChannelReady", null).toString());
        // The unique page name includes the route path, and it is the name Dart must use to close
        // this page.
        String unique = page.get().getUniquePageName();
        assertTrue(DartSide.SENT.toString(), DartSide.SENT.toString().contains("navigateTo") && unique.contains("/goods/detail"));

        // Popping with that unique name and result params finishes the page.
        DartCalls.call("tt_route_app", "popFlutterView", "{\"routeName\":\"" + unique + "\",\"params\":{\"ok\":true}}");
        assertTrue(page.get().isFinishing());
        // An unknown method name is answered as not implemented.
        assertEquals("notImplemented", DartCalls.call("tt_route_app", "nope", null).toString());
    }
}
