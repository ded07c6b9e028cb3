/* Stand-in for TTNet's client state: no Chromium (Cronet) engine here, so never an init error. */
package com.bytedance.ttnet;

public class HttpClient {
    private static volatile String sCronetExceptionMessage;

    public static String getCronetExceptionMessage() {
        return sCronetExceptionMessage;
    }
}
