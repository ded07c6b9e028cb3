/*
 * Stand-in for the common-utility SDK's CommonHttpException: an HTTP failure with its status code.
 */
package com.bytedance.common.utility;

import java.io.IOException;

public class CommonHttpException extends IOException {
    private final int mResponseCode;

    public CommonHttpException(int responseCode, String message) {
        super(message);
        mResponseCode = responseCode;
    }

    public CommonHttpException(int responseCode, String message, Throwable cause) {
        super(message, cause);
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
