package com.bytedance.article.dex;

import android.app.Activity;

/** Payment through the Alipay SDK, loaded as a separate adapter. */
public interface IAliPayDepend {

    String pay(Activity activity, String orderInfo);
}
