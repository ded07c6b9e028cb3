/* Stand-in for TTNet retrofit's RequestBuilder: the request about to go out, handed to ExpandCallback.onAsyncPreRequest. */
package com.bytedance.retrofit2;

import com.bytedance.ttnet.utils.RetrofitUtils;

public final class RequestBuilder {
    private final RetrofitUtils.Request mRequest;

    public RequestBuilder(RetrofitUtils.Request request) {
        mRequest = request;
    }
}
