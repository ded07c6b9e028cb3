/* Stand-in for TTNet retrofit's response: status, headers and the converted body. */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Header;

import java.util.List;

public final class SsResponse<T> {
    private final int mCode;
    private final List<Header> mHeaders;
    private final T mBody;
    private final String mUrl;

    public SsResponse(String url, int code, List<Header> headers, T body) {
        mUrl = url;
        mCode = code;
        mHeaders = headers;
        mBody = body;
    }

    public int code() { return mCode; }
    public List<Header> headers() { return mHeaders; }
    public T body() { return mBody; }
    public String url() { return mUrl; }
    public boolean isSuccessful() { return mCode >= 200 && mCode < 300; }
}
