package com.unicom.xiaowo.inner.ipflow.http;

import org.apache.http.Header;

/** Answer of the one-key registration request: HTTP status, headers and body text. */
public interface OneKeyRegCallback {
    void onSuccess(int statusCode, Header[] headers, String body);

    void onFailure(int statusCode, Header[] headers, String body, Throwable error);
}
