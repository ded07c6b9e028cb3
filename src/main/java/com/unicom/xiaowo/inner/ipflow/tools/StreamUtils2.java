package com.unicom.xiaowo.inner.ipflow.tools;

import com.unicom.xiaowo.codec.CharsetConstants;
import com.unicom.xiaowo.inner.ipflow.api.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Reading answers: a stream as text, and a server address out of a server list. */
public final class StreamUtils2 {
    private StreamUtils2() {
    }

    /** The whole stream as text, or "" when it cannot be read. */
    public static String readString(InputStream in) {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = i.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), CharsetConstants.DEFAULT_CHARSET);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * {host, port} of the server-list ("srvList") entry with the given protocol (1 TCP, 2 HTTP)
     * and proxy kind; null when the answer names no server.
     */
    public static String[] parseAddress(String json, int protocol, int proxy) {
        JSONObject entry = ResponseParser.findService(json, protocol, proxy);
        if (entry == null) {
            return null;
        }
        return new String[]{entry.optString("host"), entry.optString("port")};
    }
}
