package com.zaltano.statistics;

import com.bytedance.ttnet.http.HttpRequestInfo;

import org.json.JSONObject;

/**
 * Receives the image monitor results: one call per finished image request, and one per network
 * download the pipeline made for it.
 */
public interface ImageTraceListener {

    /**
     * @param isCanceled true when the request was cancelled before it finished
     * @param url        the requested URL
     * @param info       the monitor record (see FrescoTraceListener)
     */
    void onImageLoaded(boolean isCanceled, String url, JSONObject info);

    void imageNetCallBack(long requestTime, long responseTime, String url, HttpRequestInfo info,
                          Throwable throwable, JSONObject extra);
}
