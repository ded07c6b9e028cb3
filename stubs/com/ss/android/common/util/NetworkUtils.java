/*
 * Stand-in for the app-common network helper: network state (from the common-utility helper),
 * common parameters (from the analytics SDK) and plain HTTP posts through NetworkClient.
 */
package com.ss.android.common.util;

import android.content.Context;

import com.bytedance.common.utility.NetworkClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class NetworkUtils {

    public static com.bytedance.common.utility.NetworkUtils.NetworkType getNetworkType(Context context) {
        return com.bytedance.common.utility.NetworkUtils.getNetworkType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return com.bytedance.common.utility.NetworkUtils.isNetworkAvailable(context);
    }

    public static String addCommonParams(String url, boolean post) {
        return com.bytedance.applog.AppLog.addCommonParams(url, post);
    }

    public static void putCommonParams(Map<String, String> params, boolean post) {
        com.bytedance.applog.AppLog.putCommonParams(params, post);
    }

    /** The same common parameters as name/value pairs appended to list. */
    public static void putCommonParams(java.util.List<com.ss.android.http.legacy.message.BasicNameValuePair> list,
                                       boolean post) {
        Map<String, String> params = new java.util.LinkedHashMap<>();
        putCommonParams(params, post);
        for (Map.Entry<String, String> e : params.entrySet()) {
            list.add(new com.ss.android.http.legacy.message.BasicNameValuePair(e.getKey(), e.getValue()));
        }
    }

    /** POST (GET when there is no data) with the given query parameters; the answer's bytes. */
    public static byte[] executeRequestForGetPost(String url, String postData, Map<String, String> headers,
                                                  Map<String, String> params, NetworkClient.ReqContext context)
            throws Exception {
        StringBuilder full = new StringBuilder(url);
        if (params != null) {
            boolean q = url.contains("?");
            for (Map.Entry<String, String> e : params.entrySet()) {
                full.append(q ? '&' : '?').append(android.net.Uri.encode(e.getKey())).append('=')
                        .append(android.net.Uri.encode(e.getValue()));
                q = true;
            }
        }
        String resp = postData == null ? NetworkClient.getDefault().get(full.toString(), headers, context)
                : NetworkClient.getDefault().post(full.toString(), postData.getBytes(StandardCharsets.UTF_8), headers, context);
        return resp == null ? null : resp.getBytes(StandardCharsets.UTF_8);
    }

    /** POST of data compressed as asked; the answer's text. */
    public static String executePost(int maxLength, String url, byte[] data,
                                     com.bytedance.common.utility.NetworkUtils.CompressType compress,
                                     String contentType) throws Exception {
        Map<String, String> headers = new HashMap<>();
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        byte[] body = data;
        if (compress == com.bytedance.common.utility.NetworkUtils.CompressType.GZIP) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            body = out.toByteArray();
            headers.put("Content-Encoding", "gzip");
        } else if (compress == com.bytedance.common.utility.NetworkUtils.CompressType.DEFLATER) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DeflaterOutputStream df = new DeflaterOutputStream(out, new Deflater())) {
                df.write(data);
            }
            body = out.toByteArray();
            headers.put("Content-Encoding", "deflate");
        }
        String resp = NetworkClient.getDefault().post(url, body, headers, null);
        if (resp != null && maxLength > 0 && resp.length() > maxLength) {
            throw new java.io.IOException("answer longer than " + maxLength);
        }
        return resp;
    }
}
