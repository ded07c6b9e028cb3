/* Stand-in for the analytics SDK's HTTP failure (status code 0 when nothing came back). */
package com.bytedance.applog.network;

public class RangersHttpException extends Exception {
    private final int mResponseCode;

    public RangersHttpException(int responseCode, Throwable cause) {
        super("HTTP " + responseCode, cause);
        mResponseCode = responseCode;
    }

    public RangersHttpException(int responseCode, String message) {
        super(message);
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
