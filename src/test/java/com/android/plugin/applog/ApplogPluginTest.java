package com.android.plugin.applog;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IEventObserver;

import io.flutter.plugin.common.DartCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplogPluginTest {

    @Test
    public void eventsReachTheTrackerAndBadInputIsRefused() throws Exception {
        final List<String> seen = new ArrayList<>();
        AppLog.addEventObserver(new IEventObserver() {
            @Override
            public void onEvent(String category, String tag, String label, long value, long extValue, String extJson) {
                seen.add(category + "/" + tag + "/" + label + "/" + value + "/" + extValue + "/" + extJson);
            }

            @Override
            public void onEventV3(String event, JSONObject params) {
                seen.add(event + " " + params);
            }
        });
        DartCalls.host();
        assertEquals("success {\"code\":0}", DartCalls.call("applog", "onEventV3",
                "{\"event\":\"goods_click\",\"extJsonStr\":\"{\\\"id\\\":12}\"}").toString());
        assertEquals("success {\"code\":0}", DartCalls.call("applog", "onEvent",
                "{\"category\":\"umeng\",\"event\":\"buy\",\"label\":\"cart\",\"value\":3}").toString());
        assertEquals("[goods_click {\"id\":12}, umeng/buy/cart/3/0/null]", seen.toString());

        assertEquals("success {\"code\":-1,\"errMsg\":\"event can not be empty\"}",
                DartCalls.call("applog", "onEventV3", "{}").toString());
        assertEquals(-1, ((java.util.Map<?, ?>) DartCalls.call("applog", "onEventV3",
                "{\"event\":\"e\",\"extJsonStr\":\"{oops\"}").value).get("code"));
        assertEquals(2, seen.size());
        assertEquals("notImplemented", DartCalls.call("applog", "profileSet", null).kind);
    }
}
