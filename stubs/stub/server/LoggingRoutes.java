/*
 * Stand-in servers of the logging region (not the real services): the monitor collector that takes
 * start-crash records, the WebView hijack rule list, the hijack host lists and the saveu module
 * settings with its patch and plugin files. Everything is computed from the request and from the
 * files under the data folder's "logging/" (hijack/rules.json, files/...).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoggingRoutes {
    public static final String COLLECT_HOST = "collect.example";
    public static final String HIJACK_RULES_HOST = "dm.newsapp.example";
    public static final String SAVEU_HOST = "saveu.example";

    /** Every record the collector accepted (its body, unzipped and parsed), oldest first. */
    public static final List<JSONObject> collected = new CopyOnWriteArrayList<>();

    private LoggingRoutes() {
    }

    public static void install() {
        StubServer.route(COLLECT_HOST, "/monitor/collect/", LoggingRoutes::collect);
        StubServer.route(HIJACK_RULES_HOST, "/get_blacklist/", LoggingRoutes::hijackRules);
        StubServer.route(SAVEU_HOST, "/service/settings/v2/", LoggingRoutes::moduleSettings);
        StubServer.route(SAVEU_HOST, "/files/", LoggingRoutes::file);
    }

    /** POST of a (gzip) JSON with "data" and "header": kept, answered with how many items came. */
    private static void collect(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(unzip(StubServer.body(ex)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            json(ex, 400, "{\"message\":\"error\",\"reason\":\"body is not JSON\"}");
            return;
        }
        JSONArray data = body.optJSONArray("data");
        if (data == null || body.optJSONObject("header") == null) {
            json(ex, 400, "{\"message\":\"error\",\"reason\":\"data and header are required\"}");
            return;
        }
        collected.add(body);
        json(ex, 200, "{\"message\":\"success\",\"count\":" + data.length() + "}");
    }

    /** The WebView rule list: logging/hijack/rules.json ([{host, paths[]}]). */
    private static void hijackRules(HttpExchange ex) throws IOException {
        File rules = StubServer.data("logging/hijack/rules.json");
        if (!rules.isFile()) {
            json(ex, 200, "{\"message\":\"error\",\"data\":[]}");
            return;
        }
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8));
            json(ex, 200, new JSONObject().put("message", "success").put("data", list).toString());
        } catch (Exception e) {
            json(ex, 200, "{\"message\":\"error\",\"data\":[]}");
        }
    }

    /**
     * Module settings: the client sends its plugins ({packagename, versioncode}) and patches
     * ({patch_name, versioncode}); the answer lists every file of logging/files/patches
     * ({@code <name>-<version>.apatch}) and logging/files/plugins ({@code <package>-<version>.jar})
     * newer than what the client has, with its md5 and address. A file named {@code *.offline}
     * ({@code <package>-0.offline}) asks the client to drop that plugin.
     */
    private static void moduleSettings(HttpExchange ex) throws IOException {
        JSONObject req;
        try {
            req = new JSONObject(new String(unzip(StubServer.body(ex)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            json(ex, 400, "{\"message\":\"error\",\"reason\":\"body is not JSON\"}");
            return;
        }
        try {
            Map<String, Integer> havePatch = versions(req.optJSONArray("patch"), "patch_name");
            Map<String, Integer> havePlugin = versions(req.optJSONArray("plugin"), "packagename");
            String base = "https://" + SAVEU_HOST + "/files/";
            JSONArray patches = new JSONArray();
            for (File f : list("logging/files/patches")) {
                String[] nv = nameVersion(f.getName(), ".apatch");
                if (nv == null) {
                    continue;
                }
                String patchName = nv[0] + ".apatch";
                int version = Integer.parseInt(nv[1]);
                if (req.has("patch") && version > havePatch.getOrDefault(patchName, 0)) {
                    patches.put(new JSONObject().put("patch_name", patchName).put("versioncode", version)
                            .put("md5", md5(f)).put("url", base + "patches/" + f.getName()).put("wifionly", false));
                }
            }
            JSONArray plugins = new JSONArray();
            for (File f : list("logging/files/plugins")) {
                String[] nv = nameVersion(f.getName(), ".jar");
                String[] off = nameVersion(f.getName(), ".offline");
                if (off != null) {
                    plugins.put(new JSONObject().put("packagename", off[0]).put("offline", true));
                } else if (nv != null && req.has("plugin")
                        && Integer.parseInt(nv[1]) > havePlugin.getOrDefault(nv[0], 0)) {
                    plugins.put(new JSONObject().put("packagename", nv[0]).put("versioncode", Integer.parseInt(nv[1]))
                            .put("md5", md5(f)).put("url", base + "plugins/" + f.getName()).put("wifionly", false));
                }
            }
            JSONObject data = new JSONObject().put("patch", patches).put("plugin", plugins);
            json(ex, 200, new JSONObject().put("message", "success").put("data", data).toString());
        } catch (Exception e) {
            json(ex, 500, "{\"message\":\"error\",\"reason\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** A file of logging/files/, honouring "Range: bytes=N-" with a 206 and its Content-Range. */
    private static void file(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring("/files/".length());
        File f = StubServer.data("logging/files/" + rel);
        if (rel.contains("..") || !f.isFile()) {
            StubServer.send(ex, 404, "text/plain", ("missing " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= all.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                StubServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[all.length - from];
            System.arraycopy(all, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            StubServer.send(ex, 206, "application/octet-stream", part);
            return;
        }
        StubServer.send(ex, 200, "application/octet-stream", all);
    }

    private static Map<String, Integer> versions(JSONArray items, String nameKey) {
        Map<String, Integer> out = new HashMap<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) {
                    out.put(o.optString(nameKey), o.optInt("versioncode"));
                }
            }
        }
        return out;
    }

    /** "name-12.suffix" -> {name, "12"}, or null. */
    private static String[] nameVersion(String fileName, String suffix) {
        if (!fileName.endsWith(suffix)) {
            return null;
        }
        String stem = fileName.substring(0, fileName.length() - suffix.length());
        int dash = stem.lastIndexOf('-');
        if (dash <= 0 || !stem.substring(dash + 1).matches("\\d+")) {
            return null;
        }
        return new String[]{stem.substring(0, dash), stem.substring(dash + 1)};
    }

    private static File[] list(String dir) {
        File[] files = StubServer.data(dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        java.util.Arrays.sort(files);
        return files;
    }

    public static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] unzip(byte[] body) throws IOException {
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return StubServer.readAll(in);
            }
        }
        return body;
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
