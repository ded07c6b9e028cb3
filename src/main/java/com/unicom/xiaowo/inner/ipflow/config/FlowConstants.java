package com.unicom.xiaowo.inner.ipflow.config;

import android.os.Build;

/** Shared values of the flow session: the proxy servers and the system version sent to the servers. */
public final class FlowConstants {
    /** The operator's proxy server, used when the server list gave none. */
    public static String serverHost = "flowproxy.example";
    public static String serverPort = "9094";
    public static String backupHost = "flowproxy.example";
    /** The proxy address the last answer named (host, main port, backup port). */
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static String backupPort = "";
    public static int osVersion = Build.VERSION.SDK_INT;

    /** Setting that names the host of the test servers (debug mode 1) in place of the code's fixed address. */
    public static final String TEST_SERVER_PROPERTY = "xiaowo.testServer";

    private FlowConstants() {
    }

    /** The host to use for the code's fixed test-server address {@code fixedIp}. */
    public static String testServer(String fixedIp) {
        return System.getProperty(TEST_SERVER_PROPERTY, fixedIp);
    }
}
