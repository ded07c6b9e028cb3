/*
 * Runs HTTP exchanges through an HttpConnector on a shared pool of daemon threads and reports each
 * outcome through a callback. The JSON form merges sign and data values into one body, the raw
 * form sends a string as given, and post sends an entity to a path under the account base. A
 * status outside 2xx becomes an error. HttpCallback methods run on the pool thread; for post, a
 * TextResponseHandler is reposted to its own looper, and other callbacks run on the pool thread.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.content.Context;

import com.unicom.xiaowo.codec.CharsetConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests on a worker thread and hands the answers to the callbacks there.
 * Flow API requests carry one JSON body: the sign values at the top level and the data values
 * under "data".
 */
public class HttpClient2 {
    /** Base of the account server's user interface (one-key registration). */
    public static final String ACCOUNT_BASE = "https://account.example/user/uac/user/";

    /**
     * The cached pool makes threads as needed and reuses idle ones; they are daemon threads, so a
     * pending request does not keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xiaowo-http");
            t.setDaemon(true);
            return t;
        }
    });

    private final HttpConnector connector;

    public HttpClient2(HttpConnector connector) {
        this.connector = connector;
    }

    public void request(String url, String method, RequestParams sign, RequestParams data, HttpCallback callback) {
        // The "data" key is put after the sign values, so a sign value with that name is
        // overwritten; sign {appId: a} and data {phone: p} give the body
        // {"appId":"a","data":{"phone":"p"}}.
        JSONObject body = sign.toJson();
        try {
            body.put("data", data.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request(url, method, body.toString(), callback);
    }

    public void request(final String url, final String method, final String body, final HttpCallback callback) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                HttpConnector.Answer answer;
                try {
                    answer = connector.execute(url, method, "application/json; charset=utf-8",
                            body == null ? null : body.getBytes(CharsetConstants.DEFAULT_CHARSET));
                    // Integer division keeps only the status class: 204/100 is 2 and passes, while
                    // 404/100 is 4 and reaches onError as an IOException.
                    if (answer.status / 100 != 2) {
                        throw new IOException("HTTP " + answer.status + " from " + url);
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // This call sits outside the try, so an exception thrown by onResponse is not
                // turned into an onError call.
                callback.onResponse(answer.stream());
            }
        });
    }

    /** A request whose body is sent as given (a GET sends none). */
    public void requestRaw(String url, String method, String body, HttpCallback callback) {
        request(url, method, body, callback);
    }

    /** POSTs the entity to the account server's path and passes the text answer to the callback. */
    public void post(Context context, final String urlSuffix, String tag, final StringEntity entity,
            final OneKeyRegCallback callback) throws UnsupportedEncodingException {
        final byte[] body;
        try {
            // The entity is read on the caller's thread before anything is queued; a read failure
            // surfaces as the declared UnsupportedEncodingException, carrying the same message.
            body = EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            throw new UnsupportedEncodingException(String.valueOf(e.getMessage()));
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConnector.Answer a = connector.execute(ACCOUNT_BASE + urlSuffix, "POST",
                            "application/json; charset=utf-8", body);
                    String text = new String(a.body, CharsetConstants.DEFAULT_CHARSET);
                    if (a.status / 100 == 2) {
                        deliverSuccess(callback, a.status, a.headers, text);
                    } else {
                        deliverFailure(callback, a.status, a.headers, text, new IOException("HTTP " + a.status));
                    }
                } catch (Exception e) {
                    // A transport failure has no answer, so the callback gets status 0 with null
                    // headers and text.
                    deliverFailure(callback, 0, null, null, e);
                }
            }
        });
    }

    private static void deliverSuccess(OneKeyRegCallback cb, int status, org.apache.http.Header[] h, String text) {
        // A TextResponseHandler gets the call posted to its looper; any other callback runs right
        // here on the pool thread.
        if (cb instanceof TextResponseHandler) {
            ((TextResponseHandler) cb).sendSuccess(status, h, text);
        } else {
            cb.onSuccess(status, h, text);
        }
    }

    private static void deliverFailure(OneKeyRegCallback cb, int status, org.apache.http.Header[] h, String text, Throwable e) {
        if (cb instanceof TextResponseHandler) {
            ((TextResponseHandler) cb).sendFailure(status, h, text, e);
        } else {
            cb.onFailure(status, h, text, e);
        }
    }
}
