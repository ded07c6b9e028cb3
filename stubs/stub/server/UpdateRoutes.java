/*
 * Stand-in for the app-update server (not the real service). GET /check_version/v6/ compares the
 * caller's version (its version_code common parameter, the manifest versionCode) with the release
 * published in the data folder's update/release.json and answers the update description, with
 * the md5 computed over the published APK; GET /apk/<file> serves that APK. Layout:
 * stubs/data/update/README.md.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateRoutes {

    public static final String HOST = "update.example";
    static final String CHECK_PATH = "/check_version/v6/";
    static final String APK_PATH = "/apk/";

    private UpdateRoutes() {
    }

    public static void install() {
        StubServer.route(HOST, CHECK_PATH, UpdateRoutes::check);
        StubServer.route(HOST, APK_PATH, UpdateRoutes::apk);
    }

    static File dir() {
        return StubServer.data("update");
    }

    private static void check(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        long callerVersion = param(query, "version_code");
        JsonObject release = release();
        File apk = release == null ? null : apkFile(release);
        JsonObject data = new JsonObject();
        String url = "";
        String md5 = "";
        if (apk != null && apk.isFile() && callerVersion < num(release, "version_code")) {
            url = "https://" + HOST + APK_PATH + apk.getName();
            md5 = str(release, "md5", DynamicRoutes.md5(Files.readAllBytes(apk.toPath())));
        }
        data.addProperty("download_url", url);
        data.addProperty("md5", md5);
        if (!url.isEmpty()) {
            data.addProperty("tip_version_code", num(release, "version_code"));
            data.addProperty("tip_version_name", str(release, "version_name", ""));
            data.addProperty("real_version_name", str(release, "version_name", ""));
            data.addProperty("title", str(release, "title", ""));
            data.addProperty("whats_new", str(release, "whats_new", ""));
            data.addProperty("force_update", num(release, "force_update"));
            data.addProperty("pre_download", num(release, "pre_download"));
            data.addProperty("verbose_name", str(release, "verbose_name", ""));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "success");
        answer.add("data", data);
        StubServer.send(ex, 200, "application/json; charset=utf-8",
                new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void apk(HttpExchange ex) throws IOException {
        String name = URLDecoder.decode(ex.getRequestURI().getPath().substring(APK_PATH.length()), "UTF-8");
        JsonObject release = release();
        File apk = release == null ? null : apkFile(release);
        if (apk == null || !apk.getName().equals(name)) {
            StubServer.send(ex, 404, "text/plain", ("not published: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.sendFile(ex, apk, "application/vnd.android.package-archive");
    }

    private static JsonObject release() throws IOException {
        File f = new File(dir(), "release.json");
        if (!f.isFile()) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static File apkFile(JsonObject release) {
        String name = str(release, "apk", "");
        return name.isEmpty() || name.contains("/") || name.contains("..") ? null : new File(dir(), name);
    }

    private static long param(String query, String key) {
        if (query == null) {
            return 0;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return Long.parseLong(pair.substring(eq + 1).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
