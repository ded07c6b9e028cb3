/* Stand-in for the app-common network error classifier. */
package com.ss.android.common.util;

import com.bytedance.common.utility.CommonHttpException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetUtils {
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_TIMEOUT = 2;
    public static final int ERROR_NO_HOST = 3;
    public static final int ERROR_CONNECT = 4;
    public static final int ERROR_IO = 5;

    /**
     * An HTTP status for HTTP failures (the status itself, e.g. 404), else a small code for the
     * kind of failure; remoteIp[0] is left as it is.
     */
    public static int checkHttpRequestException(Throwable t, String[] remoteIp) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof CommonHttpException && ((CommonHttpException) c).getResponseCode() > 0) {
                return ((CommonHttpException) c).getResponseCode();
            }
            if (c instanceof SocketTimeoutException) {
                return ERROR_TIMEOUT;
            }
            if (c instanceof UnknownHostException) {
                return ERROR_NO_HOST;
            }
            if (c instanceof ConnectException) {
                return ERROR_CONNECT;
            }
            if (c instanceof java.io.IOException) {
                return ERROR_IO;
            }
        }
        return ERROR_UNKNOWN;
    }
}
