/* Stand-in for the analytics SDK's URL parameters: the common query parameters from the header. */
package com.bytedance.applog.server;

import android.content.Context;
import android.net.Uri;

import com.bytedance.common.utility.NetworkUtils;

import org.json.JSONObject;

public class ApiParamsUtil {
    static final String[][] KEYS = {
            {"device_id", "device_id"}, {"iid", "install_id"}, {"aid", "aid"}, {"app_name", "app_name"},
            {"channel", "channel"}, {"version_code", "version_code"}, {"version_name", "app_version"},
            {"update_version_code", "update_version_code"}, {"os_api", "os_api"}, {"os_version", "os_version"},
            {"device_type", "device_model"}, {"device_brand", "device_brand"}, {"openudid", "openudid"},
            {"language", "language"},
    };

    public static String appendNetParams(Context context, JSONObject header, StringBuilder url, boolean post) {
        if (header == null) {
            return url.toString();
        }
        boolean hasQuery = url.indexOf("?") >= 0;
        for (String[] k : KEYS) {
            String v = header.optString(k[1], "");
            if (v.isEmpty()) {
                continue;
            }
            url.append(hasQuery ? '&' : '?').append(k[0]).append('=').append(Uri.encode(v));
            hasQuery = true;
        }
        if (context != null) {
            url.append(hasQuery ? '&' : '?').append("ac=").append(NetworkUtils.getNetworkAccessType(context));
        }
        url.append("&device_platform=android");
        return url.toString();
    }
}
