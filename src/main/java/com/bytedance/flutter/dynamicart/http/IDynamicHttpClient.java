/*
 * Contract for a blocking POST that returns the response body text; the configuration query's
 * background task calls it.
 */
package com.bytedance.flutter.dynamicart.http;

import android.support.annotation.NonNull;

public interface IDynamicHttpClient {

    String executePost(int maxLength, @NonNull String url, @NonNull byte[] content, @NonNull String
            contentType) throws Exception;
}
