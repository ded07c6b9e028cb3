/*
 * Holds the HTTP method, URL and parameter map for a request, with the method starting as GET.
 * Each setter returns the same instance, so calls can be chained, and the map is stored as passed
 * in.
 */
package com.bytedance.android.update.model;

import java.util.Map;

public class BaseRequestInfo {

    public static final String METHOD_GET = "GET";

    public static final String METHOD_POST = "POST";

    /**
     * setMethod accepts any string, not only METHOD_GET or METHOD_POST.
     */
    private String mMethod = METHOD_GET;

    private String mUrl;

    private Map<String, String> mParams;

    public String getMethod() {
        return mMethod;
    }

    public BaseRequestInfo setMethod(String method) {
        mMethod = method;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public BaseRequestInfo setUrl(String url) {
        mUrl = url;
        return this;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public BaseRequestInfo setParams(Map<String, String> params) {
        mParams = params;
        return this;
    }

}
