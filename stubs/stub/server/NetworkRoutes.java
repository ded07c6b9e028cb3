/*
 * Stand-in for the shop's HTTP API as the Flutter app reaches it over "tt_network" (not the real
 * service), host api.mall.example:
 * - /echo (any method): JSON describing the request (method, path, query, content type, custom
 *   "x-" headers, body length and text), status from the query "status" (default 200).
 * - /files/<name>: the file network/files/<name> of the data folder (404 when missing).
 * - /upload (POST multipart/form-data): JSON list of the parts received (name, filename, content
 *   type, size, and the value of text parts).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NetworkRoutes {
    public static final String HOST = "api.mall.example";

    private NetworkRoutes() {
    }

    public static void install() {
        StubServer.route(HOST, "/echo", NetworkRoutes::echo);
        StubServer.route(HOST, "/files/", NetworkRoutes::file);
        StubServer.route(HOST, "/upload", NetworkRoutes::upload);
    }

    private static void echo(HttpExchange ex) throws IOException {
        byte[] body = StubServer.body(ex);
        JSONObject out = new JSONObject();
        try {
            out.put("method", ex.getRequestMethod());
            out.put("path", ex.getRequestURI().getPath());
            String query = ex.getRequestURI().getRawQuery();
            out.put("query", query == null ? "" : query);
            out.put("content_type", ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject custom = new JSONObject();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getKey().toLowerCase(Locale.US).startsWith("x-")) {
                    custom.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
                }
            }
            out.put("headers", custom);
            out.put("body_length", body.length);
            out.put("body", new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
        int status = 200;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith("status=")) {
                    status = Integer.parseInt(pair.substring(7));
                }
            }
        }
        StubServer.send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex) throws IOException {
        String name = URLDecoder.decode(ex.getRequestURI().getPath().substring("/files/".length()), "UTF-8");
        if (name.isEmpty() || name.contains("..") || name.contains("/")) {
            StubServer.send(ex, 400, "text/plain", "bad file name".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.sendFile(ex, StubServer.data("network/files/" + name), "application/octet-stream");
    }

    private static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            StubServer.send(ex, 400, "text/plain", "multipart/form-data POST expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so sizes below are byte counts
        String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
        JSONArray parts = new JSONArray();
        try {
            for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = chunk.substring(0, headEnd);
                String content = chunk.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                JSONObject part = new JSONObject();
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.startsWith("content-disposition:")) {
                        part.put("name", attribute(line, "name"));
                        String fileName = attribute(line, "filename");
                        if (fileName != null) {
                            part.put("filename", fileName);
                        }
                    } else if (lower.startsWith("content-type:")) {
                        part.put("content_type", line.substring(13).trim());
                    }
                }
                part.put("size", content.length());
                if (!part.has("filename")) {
                    part.put("value", new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                parts.put(part);
            }
            JSONObject out = new JSONObject();
            out.put("query", ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
            out.put("parts", parts);
            StubServer.send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static String attribute(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }
}
