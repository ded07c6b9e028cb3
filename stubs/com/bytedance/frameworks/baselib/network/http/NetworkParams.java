/* Stand-in for the network base library's hooks: the app's common-parameter and monitor hooks. */
package com.bytedance.frameworks.baselib.network.http;

import java.util.Map;

public class NetworkParams {

    public interface ApiProcessHook<T> {
        String addCommonParams(String url, boolean monitor);

        void putCommonParams(Map<String, String> params, boolean post);

        void onTryInit();

        void handleApiOk(String url, long requestTs, T info);

        void handleApiError(String url, Throwable e, long requestTs, T info);

        String addRequestVertifyParams(String url, boolean canAddTime, Object... params);
    }

    public interface MonitorProcessHook<T> {
        void monitorApiOk(long startTs, long receiveTs, String serviceName, String url, T info);

        void monitorApiError(long startTs, long receiveTs, String serviceName, String url, T info, Throwable e);
    }

    private static volatile ApiProcessHook sApiHook;
    private static volatile MonitorProcessHook sMonitorHook;

    public static void setApiProcessHook(ApiProcessHook hook) { sApiHook = hook; }
    public static ApiProcessHook getApiProcessHook() { return sApiHook; }
    public static void setMonitorProcessHook(MonitorProcessHook hook) { sMonitorHook = hook; }
    public static MonitorProcessHook getMonitorProcessHook() { return sMonitorHook; }

    /** The User-Agent the app's requests carry: the system's. */
    public static String getUserAgent() { return System.getProperty("http.agent"); }

    /** The url with the app's common parameters, when a hook is set. */
    @SuppressWarnings("unchecked")
    public static String addCommonParams(String url, boolean monitor) {
        ApiProcessHook h = sApiHook;
        return h != null ? h.addCommonParams(url, monitor) : url;
    }
}
