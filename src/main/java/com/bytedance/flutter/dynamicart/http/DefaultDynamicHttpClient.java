/*
 * Sends a POST through a Retrofit-style service that is created for each call. It wraps the raw
 * bytes and content type in a typed body and runs the call synchronously on the calling thread. It
 * returns the response body only when the response is successful, and null otherwise.
 */
package com.bytedance.flutter.dynamicart.http;

import android.support.annotation.NonNull;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.Headers;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.ttnet.utils.RetrofitUtils;

public class DefaultDynamicHttpClient implements IDynamicHttpClient {

    public interface PluginRequestApi {
        @Headers("Accept: application/json")
        @POST
        Call<String> post(@Url String url, @Body TypedOutput paramTypedOutput,
                          @MaxLength int maxLen);
    }

    @Override
    public String executePost(int maxLength, @NonNull String url,
                              @NonNull byte[] content, @NonNull String contentType) throws Exception {
        SsResponse<String> response;
        PluginRequestApi apiImpl = RetrofitUtils.createSsService(url,
                PluginRequestApi.class);
        TypedByteArray body = new TypedByteArray(contentType, content);
        response = apiImpl.post(url, body, maxLength).execute();
        return response.isSuccessful() ? response.body() : null;
    }
}
