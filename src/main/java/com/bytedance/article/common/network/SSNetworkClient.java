/*
 * Both request methods build an OkHttp request, copy the headers onto it and hand it to run, which
 * executes it synchronously on one shared client and returns the body as text. The request context
 * argument is not used by this client. Every failure from post, including timeouts and I/O errors,
 * reaches the caller as a CommonHttpException.
 */
package com.bytedance.article.common.network;

import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.common.utility.NetworkClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP client for the SDKs' NetworkClient slot, over OkHttp: GET and POST with the given
 * headers; a non-2xx status becomes a CommonHttpException with that status.
 */
public class SSNetworkClient extends NetworkClient {
    /**
     * A single client serves every request, and each request gets 15 seconds to connect and 15
     * seconds to read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    @Override
    public String get(String url, Map<String, String> headers, ReqContext context) throws Exception {
        Request.Builder b = new Request.Builder().url(url).get();
        addHeaders(b, headers);
        return run(b.build());
    }

    @Override
    public String post(String url, byte[] data, Map<String, String> headers, ReqContext context)
            throws CommonHttpException {
        String type = headers != null ? headers.get("Content-Type") : null;
        // If there is no Content-Type header, the body is sent as application/octet-stream; a null
        // data array is sent as an empty body.
        RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"),
                data != null ? data : new byte[0]);
        Request.Builder b = new Request.Builder().url(url).post(body);
        addHeaders(b, headers);
        return run(b.build());
    }

    private static void addHeaders(Request.Builder b, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Entries with a null key or value are skipped; header() replaces any earlier
                // value under the same name.
                if (h.getKey() != null && h.getValue() != null) {
                    b.header(h.getKey(), h.getValue());
                }
            }
        }
    }

    private static String run(Request request) throws CommonHttpException {
        // try-with-resources closes the response on every path, including the thrown ones.
        try (Response resp = CLIENT.newCall(request).execute()) {
            // The body is read before the status is checked, so error responses are consumed too;
            // a missing body gives "".
            String body = resp.body() != null ? resp.body().string() : "";
            if (!resp.isSuccessful()) {
                throw new CommonHttpException(resp.code(), "HTTP " + resp.code() + " for " + request.url());
            }
            return body;
        } catch (CommonHttpException e) {
            // Rethrown unchanged so the catch-all below does not replace its real status with 0.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a timeout, becomes status 0 with the exception's text as
            // message and the exception as cause.
            throw new CommonHttpException(0, String.valueOf(e), e);
        }
    }
}
