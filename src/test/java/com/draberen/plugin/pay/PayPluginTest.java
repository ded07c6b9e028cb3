package com.draberen.plugin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * A plain Application replaces the manifest's application class, so the app's own start-up code
 * does not run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayPluginTest {

    @Test
    public void alipayEndsUnpaidAndInstalledFollowsTheScheme() throws Exception {
        // The host's package manager is the one given resolve info further down.
        FlutterActivity host = DartCalls.host();
        assertEquals("success false", DartCalls.call("pay", "isAliPayInstalled", null).toString());
        // no payment app: the SDK stand-in answers 6002; a missing flag is an error
        String order = "{\"orderInfo\":\"app_id=\\\"2021\\\"&out_trade_no=\\\"T1\\\"\",\"isShowPayLoading\":false}";
        assertEquals("6002", ((Map<?, ?>) DartCalls.call("pay", "alipay", order).value).get("resultStatus"));
        assertEquals("error", DartCalls.call("pay", "alipay", "{\"orderInfo\":\"x=1\"}").kind);

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.eg.android.AlipayGphone";
        info.activityInfo.name = "PayActivity";
        // Resolve info is registered for exactly this URI, and that alone turns isAliPayInstalled
        // to true.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info);
        assertEquals("success true", DartCalls.call("pay", "isAliPayInstalled", null).toString());
        Map<?, ?> unpaid = (Map<?, ?>) DartCalls.call("pay", "alipay", order).value;
        assertEquals("6001", unpaid.get("resultStatus"));
        // The memo names the out_trade_no parsed from orderInfo, here T1.
        assertEquals("order T1 not paid", unpaid.get("memo"));
        // An orderInfo without key=value pairs gives 4001 even with the flag present.
        assertEquals("4001", ((Map<?, ?>) DartCalls.call("pay", "alipay",
                "{\"orderInfo\":\"garbage\",\"isShowPayLoading\":true}").value).get("resultStatus"));
    }

    @Test
    public void aPaymentReplacedByANewOneIsStillAnswered() throws Exception {
        DartCalls.host();
        String order = "{\"orderInfo\":\"app_id=\\\"2021\\\"&out_trade_no=\\\"T1\\\"\",\"isShowPayLoading\":false}";
        // Sent without waiting. The next call is made while this one is still open.
        DartSide.Reply first = DartSide.invokeJson("pay", "alipay", order);
        assertEquals("6002", ((Map<?, ?>) DartCalls.call("pay", "alipay", order).value).get("resultStatus"));
        // A one-minute bound on the looper passes, so the test fails instead of hanging if the
        // first reply never comes.
        long end = System.currentTimeMillis() + 60000;
        while (!first.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(first.isDone());
    }
}
