/*
 * Stand-in for TTNet retrofit's ExpandCallback: a Callback that is also told, on the call's own
 * background thread, just before the request goes out and as soon as the answer is in (before
 * onResponse).
 */
package com.bytedance.retrofit2;

public interface ExpandCallback<T> extends Callback<T> {
    void onAsyncPreRequest(RequestBuilder builder);

    void onAsyncResponse(Call<T> call, SsResponse<T> response);
}
