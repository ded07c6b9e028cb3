/* Stand-in for the DouYin open-login SDK (not the SDK): a request to the DouYin app. */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public String callerLocalEntry;

    public abstract int getType();
}
