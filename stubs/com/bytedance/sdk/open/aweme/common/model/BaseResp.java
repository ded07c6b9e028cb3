/* Stand-in for the DouYin open-login SDK (not the SDK): a response (0 = success, -2 = cancelled,
 * other = error). */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public static final int OK = 0;
    public static final int CANCEL = -2;
    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public boolean isCancel() {
        return errorCode == CANCEL;
    }
}
