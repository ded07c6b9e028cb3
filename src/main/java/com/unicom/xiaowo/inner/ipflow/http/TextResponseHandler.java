/*
 * Lets HttpClient2 hand a finished answer to another thread: sendSuccess and sendFailure post the
 * matching callback through a Handler bound to the chosen looper.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/** A text answer handler whose methods run on the looper given to it. */
public abstract class TextResponseHandler implements OneKeyRegCallback {
    private final Handler handler;

    protected TextResponseHandler(Looper looper) {
        // A null looper falls back to the main looper, so the callbacks then run on the UI thread.
        handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
    }

    final void sendSuccess(final int statusCode, final Header[] headers, final String body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, body);
            }
        });
    }

    final void sendFailure(final int statusCode, final Header[] headers, final String body, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, body, error);
            }
        });
    }
}
