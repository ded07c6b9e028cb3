/* Stand-in for TTNet retrofit's call: run now (execute) or on a background thread (enqueue). */
package com.bytedance.retrofit2;

public interface Call<T> {
    SsResponse<T> execute() throws Exception;

    void enqueue(Callback<T> callback);

    void cancel();

    boolean isCanceled();
}
