/*
 * Builds a TTNet Retrofit service for the given domain on every call and issues one synchronous
 * GET through it with the supplied parameters and headers.
 */
package com.bytedance.mpaas.ttnet;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.ttnet.INetworkApi;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.util.List;
import java.util.Map;

public class NetWorkUtil {
  /**
   * Performs a GET request through TTNet and returns the response body, or null on failure.
   */
  public static String get(String domian, String url, Map<String, String> mapParams,
          List<Header> headers) {
    Class<INetworkApi> clazz = INetworkApi.class;
    INetworkApi networkApi = RetrofitUtils.createSsService(domian, clazz);
    Call<String> call =
            networkApi.doGet(true, -1, url, mapParams, headers, null);
        try {
        return call.execute().body();
    } catch (Exception e) {
      // Every exception is printed and swallowed, so callers see only the null return below.
      e.printStackTrace();
    }
        return null;
  }
}
