/* Stand-in for the dex-party Alipay adapter (com.ss.android.dex.party.alipay): no payment service here, every order comes back unpaid. */
package com.ss.android.dex.party.alipay;

import android.app.Activity;

import com.bytedance.article.dex.IAliPayDepend;

public class AliPayDependAdapter implements IAliPayDepend {
    /** Alipay's result string for an order the user did not pay (status 6001). */
    @Override
    public String pay(Activity activity, String orderInfo) {
        return "resultStatus={6001};memo={not paid};result={}";
    }
}
