package com.unicom.xiaowo.inner.ipflow.http;

import java.io.InputStream;

/** Outcome of one request of HttpClient2: the answer's body, or the transport error. */
public interface HttpCallback {
    void onResponse(InputStream stream);

    void onError(Exception exception);
}
