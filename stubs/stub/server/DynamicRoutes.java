/*
 * Stand-in for the kernel-app config server of the Flutter updater (dynamicart), not the real
 * service. POST /api/plugin/config/v4/ answers {"message":"success","data":{"flutter":[...]}} with
 * one entry per plugin published under the data folder's dynamic/ (its highest version), and
 * GET /api/plugin/package/<pluginName>/<version>.zip serves that package. Layout and optional
 * fields: stubs/data/dynamic/README.md. Packages given as folders are zipped on request with fixed
 * entry times, so the md5 announced (computed here over the zip) matches what is downloaded.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DynamicRoutes {

    public static final String HOST = "plugin-config.example";
    static final String CONFIG_PATH = "/api/plugin/config/v4/";
    static final String PACKAGE_PATH = "/api/plugin/package/";
    /** 2020-01-01 00:00 UTC: the time of every zipped entry, so the same files give the same zip. */
    private static final long ENTRY_TIME = 1577836800000L;

    /** Every config request body received, newest last (for tests and the start's log). */
    public static final List<String> configBodies = new java.util.concurrent.CopyOnWriteArrayList<>();

    private DynamicRoutes() {
    }

    public static void install() {
        StubServer.route(HOST, CONFIG_PATH, DynamicRoutes::config);
        StubServer.route(HOST, PACKAGE_PATH, DynamicRoutes::pkg);
    }

    static File root() {
        return StubServer.data("dynamic");
    }

    private static void config(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        configBodies.add(body);
        try {
            JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "application/json",
                    "{\"message\":\"error\",\"reason\":\"body is not a JSON object\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray flutter = new JsonArray();
        File[] plugins = root().listFiles(File::isDirectory);
        if (plugins != null) {
            Arrays.sort(plugins);
            for (File plugin : plugins) {
                int version = latestVersion(plugin);
                if (version > 0) {
                    flutter.add(entry(plugin.getName(), version));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("flutter", flutter);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "success");
        answer.add("data", data);
        StubServer.send(ex, 200, "application/json; charset=utf-8",
                new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void pkg(HttpExchange ex) throws IOException {
        // /api/plugin/package/<pluginName>/<version>.zip
        String rest = ex.getRequestURI().getPath().substring(PACKAGE_PATH.length());
        int slash = rest.lastIndexOf('/');
        if (slash <= 0 || !rest.endsWith(".zip")) {
            StubServer.send(ex, 404, "text/plain", ("no package " + rest).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = URLDecoder.decode(rest.substring(0, slash), "UTF-8");
        String version = rest.substring(slash + 1, rest.length() - 4);
        byte[] zip = name.contains("..") ? null : packageBytes(name, version);
        if (zip == null) {
            StubServer.send(ex, 404, "text/plain", ("no package " + rest).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.send(ex, 200, "application/zip", zip);
    }

    /** Highest published version of a plugin folder (sub-folders or .zip files named by number). */
    static int latestVersion(File plugin) {
        int best = 0;
        String[] names = plugin.list();
        if (names == null) {
            return 0;
        }
        for (String n : names) {
            String v = n.endsWith(".zip") ? n.substring(0, n.length() - 4) : n;
            if (v.matches("\\d{1,9}") && (n.endsWith(".zip") || new File(plugin, n).isDirectory())) {
                best = Math.max(best, Integer.parseInt(v));
            }
        }
        return best;
    }

    static JsonObject entry(String name, int version) throws IOException {
        byte[] zip = packageBytes(name, String.valueOf(version));
        JsonObject manifest = manifestOf(name, version, zip);
        JsonObject server = serverOptions(name, version);
        JsonObject e = new JsonObject();
        e.addProperty("id", str(server, "id", str(manifest, "pluginId", "0")));
        e.addProperty("name", name);
        e.addProperty("version", version);
        e.addProperty("url", "https://" + HOST + PACKAGE_PATH + name + "/" + version + ".zip");
        // The md5 defaults to the hash of the bytes this server itself serves for the package. A
        // server.json or <version>.json that sets md5 replaces it, and then the announced value
        // need not match the download.
        e.addProperty("md5", str(server, "md5", md5(zip)));
        e.addProperty("offline", bool(server, "offline", false));
        e.addProperty("revert", bool(server, "revert", false));
        e.addProperty("wifionly", bool(server, "wifionly", false));
        e.addProperty("min_app_version", num(server, "min_app_version", num(manifest, "minAppVersion", 0)));
        e.addProperty("max_app_version", num(server, "max_app_version", num(manifest, "maxAppVersion", 0)));
        e.addProperty("priority", num(server, "priority", num(manifest, "priority", 0)));
        e.addProperty("extra", str(server, "extra", str(manifest, "extra", "")));
        if (server.has("backup_urls")) {
            e.add("backup_urls", server.get("backup_urls"));
        }
        return e;
    }

    /** The package as served: the ready-made zip, or the folder zipped now; null when absent. */
    static byte[] packageBytes(String name, String version) throws IOException {
        File zip = new File(new File(root(), name), version + ".zip");
        if (zip.isFile()) {
            return Files.readAllBytes(zip.toPath());
        }
        File dir = new File(new File(root(), name), version);
        if (!dir.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addTree(out, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (prefix.isEmpty() && f.getName().equals("server.json")) {
                continue;
            }
            if (f.isDirectory()) {
                addTree(out, f, prefix + f.getName() + "/");
                continue;
            }
            ZipEntry entry = new ZipEntry(prefix + f.getName());
            entry.setTime(ENTRY_TIME);
            out.putNextEntry(entry);
            try (InputStream in = new FileInputStream(f)) {
                out.write(StubServer.readAll(in));
            }
            out.closeEntry();
        }
    }

    private static JsonObject manifestOf(String name, int version, byte[] zip) throws IOException {
        File m = new File(new File(new File(root(), name), String.valueOf(version)), "manifest.json");
        String text = null;
        if (m.isFile()) {
            text = new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8);
        } else if (zip != null) {
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.getName().equals("manifest.json")) {
                        text = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
        }
        return parseObject(text);
    }

    private static JsonObject serverOptions(String name, int version) throws IOException {
        File dir = new File(root(), name);
        for (File f : new File[]{new File(new File(dir, String.valueOf(version)), "server.json"),
                new File(dir, version + ".json")}) {
            if (f.isFile()) {
                return parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return new JsonObject();
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static String md5(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
