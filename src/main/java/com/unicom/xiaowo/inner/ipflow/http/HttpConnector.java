/*
 * Performs one blocking HTTP exchange over HttpURLConnection and returns its status, headers and
 * whole body as an Answer held in memory. The connection is disconnected in finally once the body
 * has been read, so the Answer is all a caller keeps.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/** Makes one HTTP exchange and reads the whole answer. */
public class HttpConnector {
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    static final int TIMEOUT_MS = 15000;

    /** One answer: status, headers and body bytes. */
    public static final class Answer {
        public final int status;
        public final Header[] headers;
        public final byte[] body;

        Answer(int status, Header[] headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Each call wraps the same array in a new stream, so the body can be read more than once.
         */
        public InputStream stream() {
            return new ByteArrayInputStream(body);
        }
    }

    public Answer execute(String url, String method, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            // A body is sent only when it is non-empty and the method is not GET; otherwise no
            // Content-Type header is set either.
            if (body != null && body.length > 0 && !"GET".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which can be null; in that
            // case the body is empty instead of the call failing.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // The status line is listed under a null key and is skipped; a header with several
                // values becomes one Header per value.
                if (e.getKey() != null) {
                    for (String v : e.getValue()) {
                        headers.add(new BasicHeader(e.getKey(), v));
                    }
                }
            }
            return new Answer(status, headers.toArray(new Header[0]), data);
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        // Closes the given stream when done; read returns -1 at end of stream, which ends the
        // loop.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = i.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
