/* Stand-in for the analytics SDK's server calls: register, activate, send, settings, profile. */
package com.bytedance.applog.server;

import com.bytedance.applog.network.INetworkClient;
import com.bytedance.applog.network.RangersHttpException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Api {
    /** The last {"server_time","local_time"} pair (seconds) taken from an answer. */
    public static volatile JSONObject mTimeSync;
    static volatile INetworkClient sClient;
    static volatile boolean sCompress;

    public static void setClient(INetworkClient client) {
        sClient = client;
    }

    public static void setCompress(boolean compress) {
        sCompress = compress;
    }

    static void timeSync(JSONObject resp) {
        long server = resp.optLong("server_time", 0);
        if (server > 0) {
            try {
                mTimeSync = new JSONObject().put("server_time", server).put("local_time", System.currentTimeMillis() / 1000);
            } catch (Exception ignored) {
            }
        }
    }

    /** POSTs a JSON body (gzip when compression is on); returns the answer, or null on failure. */
    public static JSONObject postJson(String url, JSONObject body) {
        try {
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            if (sCompress) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                    gz.write(data);
                }
                data = out.toByteArray();
                headers.put("Content-Encoding", "gzip");
            }
            String resp = sClient.post(url, data, headers);
            JSONObject o = new JSONObject(resp == null || resp.isEmpty() ? "{}" : resp);
            timeSync(o);
            return o;
        } catch (RangersHttpException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getJson(String url) {
        try {
            String resp = sClient.get(url, new HashMap<>());
            JSONObject o = new JSONObject(resp == null || resp.isEmpty() ? "{}" : resp);
            timeSync(o);
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean success(JSONObject resp) {
        return resp != null && "success".equals(resp.optString("message"));
    }

    /** Activation: the collector must answer {"message":"success"}. */
    public static boolean active(String url, JSONObject header) {
        JSONObject body = new JSONObject();
        try {
            body.put("magic_tag", "ss_app_log").put("header", header);
        } catch (Exception ignored) {
        }
        return success(postJson(url, body));
    }

    /** Registration: returns the answer holding device_id / install_id, or null. */
    public static JSONObject register(String url, JSONObject header) {
        JSONObject body = new JSONObject();
        try {
            body.put("magic_tag", "ss_app_log").put("header", header).put("_gen_time", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return postJson(url, body);
    }
}
