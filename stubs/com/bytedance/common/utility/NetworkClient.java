/*
 * Stand-in for the common-utility SDK's NetworkClient: the process-wide HTTP client slot. Until an
 * app client is set, a plain HttpURLConnection client does the requests.
 */
package com.bytedance.common.utility;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public abstract class NetworkClient {

    /** Per-request options. */
    public static class ReqContext {
        public boolean addCommonParams = true;
        public int timeoutMs = 15000;
    }

    private static volatile NetworkClient sDefault;

    public static void setDefault(NetworkClient client) {
        sDefault = client;
    }

    public static NetworkClient getDefault() {
        NetworkClient c = sDefault;
        return c != null ? c : Plain.INSTANCE;
    }

    /** GET; returns the body, throws CommonHttpException on a non-2xx status. */
    public abstract String get(String url, Map<String, String> headers, ReqContext context) throws Exception;

    /** POST of raw bytes; returns the body, throws CommonHttpException on failure. */
    public abstract String post(String url, byte[] data, Map<String, String> headers, ReqContext context)
            throws CommonHttpException;

    /** POST of form fields (application/x-www-form-urlencoded). */
    public String post(String url, List<Pair<String, String>> parts) throws CommonHttpException {
        StringBuilder sb = new StringBuilder();
        try {
            for (Pair<String, String> p : parts) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.first, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.second == null ? "" : p.second, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CommonHttpException(0, "encoding", e);
        }
        Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return post(url, sb.toString().getBytes(StandardCharsets.UTF_8), headers, null);
    }

    /** The fallback client over HttpURLConnection. */
    static final class Plain extends NetworkClient {
        static final Plain INSTANCE = new Plain();

        @Override
        public String get(String url, Map<String, String> headers, ReqContext context) throws Exception {
            return request("GET", url, null, headers, context);
        }

        @Override
        public String post(String url, byte[] data, Map<String, String> headers, ReqContext context)
                throws CommonHttpException {
            return request("POST", url, data, headers, context);
        }
    }

    /** One request over HttpURLConnection (used by the fallback client). */
    public static String request(String method, String url, byte[] data, Map<String, String> headers,
                                 ReqContext context) throws CommonHttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int timeout = context != null ? context.timeoutMs : 15000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (data != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            if (code < 200 || code >= 300) {
                throw new CommonHttpException(code, "HTTP " + code + " for " + url);
            }
            return body.toString("UTF-8");
        } catch (CommonHttpException e) {
            throw e;
        } catch (Exception e) {
            throw new CommonHttpException(0, String.valueOf(e), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
