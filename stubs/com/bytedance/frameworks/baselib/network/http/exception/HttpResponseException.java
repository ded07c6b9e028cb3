/*
 * Stand-in for the TTNet base library's HttpResponseException: the server answered with a status
 * that is not a success. It is a CommonHttpException, so status classifiers that know that type
 * read the same code.
 */
package com.bytedance.frameworks.baselib.network.http.exception;

import com.bytedance.common.utility.CommonHttpException;

public class HttpResponseException extends CommonHttpException {
    public HttpResponseException(int statusCode, String message) {
        super(statusCode, message);
    }

    public int getStatusCode() {
        return getResponseCode();
    }
}
