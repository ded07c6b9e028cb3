/*
 * Stand-in for the servers the vessel bridges reach (not the real services):
 * - api.example (the base of Network.doRequest / postMultiPart for relative URLs):
 *   /files/<name>: the file vessel/files/<name> of the data folder (404 when missing);
 *   any other path: JSON describing the request (method, path, query, content type, "x-" headers,
 *   body length and text; for multipart/form-data the parts: name, filename, content type, size,
 *   text value), status from the query "status" (default 200).
 * - upload.example (the uploader's default domain): POST /upload/<kind>?name=<file>: keeps the body
 *   in a temporary folder and answers {"id", "key", "size"} computed from the body's MD5; an empty
 *   body gets 400.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VesselRoutes {
    public static final String API_HOST = "api.example";
    public static final String UPLOAD_HOST = "upload.example";

    private VesselRoutes() {
    }

    public static void install() {
        StubServer.route(API_HOST, "/", VesselRoutes::echo);
        StubServer.route(API_HOST, "/files/", VesselRoutes::file);
        StubServer.route(UPLOAD_HOST, "/upload/", VesselRoutes::upload);
    }

    private static void echo(HttpExchange ex) throws IOException {
        byte[] body = StubServer.body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject out = new JSONObject();
        int status = 200;
        try {
            out.put("method", ex.getRequestMethod());
            out.put("path", ex.getRequestURI().getPath());
            String query = ex.getRequestURI().getRawQuery();
            out.put("query", query == null ? "" : query);
            out.put("content_type", type);
            JSONObject custom = new JSONObject();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getKey().toLowerCase(Locale.US).startsWith("x-")) {
                    custom.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
                }
            }
            out.put("headers", custom);
            out.put("body_length", body.length);
            if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                out.put("parts", parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim()));
            } else {
                out.put("body", new String(body, StandardCharsets.UTF_8));
            }
            Matcher m = Pattern.compile("(^|&)status=(\\d{3})").matcher(query == null ? "" : query);
            if (m.find()) {
                status = Integer.parseInt(m.group(2));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray parts(byte[] body, String boundary) throws JSONException {
        // ISO-8859-1 keeps one char per byte, so sizes are byte counts
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONArray parts = new JSONArray();
        for (String chunk : text.split(Pattern.quote("--" + boundary))) {
            int headEnd = chunk.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String content = chunk.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            JSONObject part = new JSONObject();
            for (String line : chunk.substring(0, headEnd).split("\r\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    part.put("name", attribute(line, "name"));
                    part.putOpt("filename", attribute(line, "filename"));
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
        return parts;
    }

    private static String attribute(String line, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static void file(HttpExchange ex) throws IOException {
        String name = URLDecoder.decode(ex.getRequestURI().getPath().substring("/files/".length()), "UTF-8");
        if (name.isEmpty() || name.contains("..") || name.contains("/")) {
            StubServer.send(ex, 400, "text/plain", "bad file name".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.sendFile(ex, StubServer.data("vessel/files/" + name), "application/octet-stream");
    }

    private static void upload(HttpExchange ex) throws IOException {
        String kind = ex.getRequestURI().getPath().substring("/upload/".length());
        byte[] body = StubServer.body(ex);
        if (!"POST".equals(ex.getRequestMethod()) || body.length == 0 || !kind.matches("[a-z]+")) {
            StubServer.send(ex, 400, "text/plain", "POST /upload/<kind> with a body expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "file";
        String query = ex.getRequestURI().getRawQuery();
        Matcher m = Pattern.compile("(^|&)name=([^&]*)").matcher(query == null ? "" : query);
        if (m.find()) {
            name = URLDecoder.decode(m.group(2), "UTF-8").replaceAll("[^A-Za-z0-9._-]", "_");
        }
        String md5;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            md5 = hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "stub-vessel-uploads/" + kind + "/" + md5);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(body);
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("id", kind + "-" + md5.substring(0, 16));
            answer.put("key", kind + "/" + md5 + "/" + name);
            answer.put("size", body.length);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
