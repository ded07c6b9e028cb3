/* Stand-in for the Alipay SDK (not the SDK). No payment service exists here: every payment ends
 * unpaid. payV2 checks the order string (key="value" pairs joined by &) like a cashier would, and
 * answers the result map {resultStatus, result, memo}: "4001" for order data it cannot read,
 * "6002" when no Alipay app is installed to pay with, otherwise "6001" (not paid). */
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("payV2 must not be called on the main thread");
        }
        Map<String, String> result = new HashMap<>();
        result.put("result", "");
        String tradeNo = orderValue(orderInfo, "out_trade_no");
        if (orderInfo == null || orderInfo.trim().isEmpty() || orderValue(orderInfo, "app_id") == null
                && orderValue(orderInfo, "biz_content") == null && tradeNo == null) {
            result.put("resultStatus", "4001");
            result.put("memo", "order data is wrong");
        } else if (activity == null || new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"))
                .resolveActivity(activity.getPackageManager()) == null) {
            result.put("resultStatus", "6002");
            result.put("memo", "no payment app available");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "order " + (tradeNo == null ? "" : tradeNo) + " not paid");
        }
        return result;
    }

    private static String orderValue(String orderInfo, String key) {
        if (orderInfo == null) {
            return null;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                String v = pair.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return Uri.decode(v);
            }
        }
        return null;
    }

    public String getVersion() {
        return "stand-in";
    }
}
