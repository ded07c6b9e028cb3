/*
 * Turns the order-status answer into one of three outcomes. A failed call or missing result ends
 * the start with 1013, and a resCode other than "0000" ends it with 1014. Otherwise the order list
 * and its save time are written to the SDK's prefs before checkOrderState runs again with the
 * original start time.
 */
package com.unicom.xiaowo.inner.session;

import com.unicom.xiaowo.inner.ipflow.listener.FlowInfoListener;
import com.unicom.xiaowo.inner.ipflow.model.FlowInfoResult;

import org.json.JSONArray;

/**
 * Answer of the order-status query (getUserFlowInfo.do): caches the user's order list, or
 * "no_order_info" when it is empty, and continues with the cached-order branch of checkOrderState.
 */
class OrderStatusCallback implements FlowInfoListener {
    final IpFlowSdk sdk;
    final long startTime;

    OrderStatusCallback(IpFlowSdk sdk, long startTime) {
        this.sdk = sdk;
        this.startTime = startTime;
    }

    @Override
    public void onFlowInfo(int code, boolean hasData, FlowInfoResult result) {
        if (code != 0 || result == null) {
            sdk.finishWithResult(1013, "网络连接错误", true, IpFlowSdk.ACTION_ORDER, null, startTime);
            return;
        }
        if (!"0000".equals(result.getResCode())) {
            sdk.finishWithResult(1014, "系统繁忙，请稍后再试", true, IpFlowSdk.ACTION_ORDER, null, startTime);
            return;
        }
        String orders = "no_order_info";
        try {
            // The default stays "no_order_info" when hasData is false, the array is empty, or
            // flowData does not parse as a JSON array; in the last case the parse error is printed
            // and ignored.
            if (hasData && new JSONArray(result.getFlowData()).length() > 0) {
                orders = result.getFlowData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdk.prefs.setFlowOrder(orders);
        sdk.prefs.setFlowOrderSaveTime(System.currentTimeMillis());
        sdk.checkOrderState(startTime);
    }
}
