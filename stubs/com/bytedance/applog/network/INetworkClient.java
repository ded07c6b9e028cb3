/* Stand-in for the analytics SDK's pluggable HTTP client. */
package com.bytedance.applog.network;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public interface INetworkClient {
    String get(String url, Map<String, String> headers) throws RangersHttpException;

    String post(String url, byte[] data, Map<String, String> headers) throws RangersHttpException;

    String post(String url, byte[] data, String contentType) throws RangersHttpException;

    String post(String url, List<Pair<String, String>> parts) throws RangersHttpException;
}
