/*
 * Stand-in routes for the analytics, monitor, crash and push servers: every request is recorded
 * (RECEIVED, and one line on stdout); the register server assigns ids derived from the request
 * (aid, openudid, clientudid), the push server a token derived from the ids, the collectors
 * count what they got; settings answers come from stubs/data/analytics/.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AnalyticsRoutes {

    /** One request as the server got it. */
    public static final class Received {
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;

        Received(String host, String path, String query, byte[] body) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The body as JSON, or null when it is not JSON. */
        public JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static final List<Received> RECEIVED = new CopyOnWriteArrayList<>();
    private static final Set<String> sKnownDevices = ConcurrentHashMap.newKeySet();

    static final String[] COLLECTOR_HOSTS = {"log.collector.example", "ib.snssdk.com"};
    static final String[] METRICS_HOSTS = {"metrics-1.example", "metrics-2.example", "metrics-3.example",
            "metrics-4.example", "metrics-config.example", "metrics-global-1.example", "metrics-global-2.example"};
    static final String[] DOMAIN_HOSTS = {"dm.toutiao.com", "dm.bytedance.com", "dm.pstatp.com"};

    private AnalyticsRoutes() {
    }

    public static void install() {
        for (String h : COLLECTOR_HOSTS) {
            StubServer.route(h, "/service/2/device_register/", AnalyticsRoutes::register);
            StubServer.route(h, "/service/2/app_log/", AnalyticsRoutes::collect);
            StubServer.route(h, "/service/2/app_alert_check/", AnalyticsRoutes::ok);
            StubServer.route(h, "/service/2/log_settings/", AnalyticsRoutes::logSettings);
            StubServer.route(h, "/service/2/profile/", AnalyticsRoutes::profile);
            StubServer.route(h, "/collect/", AnalyticsRoutes::collect);
            StubServer.route(h, "/collect/applog/v3/settings/", AnalyticsRoutes::eventSettings);
        }
        StubServer.route("data.analytics.example", "/et_api/", AnalyticsRoutes::collect);
        for (String h : METRICS_HOSTS) {
            StubServer.route(h, "/monitor/collect/", AnalyticsRoutes::collect);
            StubServer.route(h, "/monitor/collect/alog/", AnalyticsRoutes::alog);
            StubServer.route(h, "/monitor/appmonitor/v2/settings", AnalyticsRoutes::monitorSettings);
        }
        StubServer.route("log.snssdk.com", "/monitor/collect/", AnalyticsRoutes::collect);
        StubServer.route("push.collector.example", "/cloudpush/", AnalyticsRoutes::push);
        for (String h : DOMAIN_HOSTS) {
            StubServer.route(h, "/get_domains/", AnalyticsRoutes::domains);
        }
    }

    /** The requests whose path starts with prefix, oldest first. */
    public static List<Received> received(String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : RECEIVED) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    private static Received record(HttpExchange ex) throws IOException {
        byte[] raw = StubServer.body(ex);
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (raw.length > 0 && "gzip".equalsIgnoreCase(enc)) {
            raw = StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        } else if (raw.length > 0 && "deflate".equalsIgnoreCase(enc)) {
            raw = StubServer.readAll(new InflaterInputStream(new ByteArrayInputStream(raw)));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        Received r = new Received(host, ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), raw);
        RECEIVED.add(r);
        System.out.println("[analytics stand-in] " + ex.getRequestMethod() + " " + host + r.path + " (" + raw.length + " bytes)");
        return r;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        StubServer.send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject success() {
        JSONObject o = new JSONObject();
        try {
            o.put("message", "success").put("magic_tag", "ss_app_log").put("server_time", System.currentTimeMillis() / 1000);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static JSONObject error(String why) {
        JSONObject o = new JSONObject();
        try {
            o.put("message", "error").put("reason", why);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static JSONObject dataFile(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(StubServer.data("analytics/" + name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** A positive 16-digit number derived from the text. */
    public static long idOf(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (d[i] & 0xff);
            }
            return 1_000_000_000_000_000L + Math.floorMod(v, 9_000_000_000_000_000L);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** device_id from (aid, openudid, clientudid); install_id also from the package; ssid from both. */
    static void register(HttpExchange ex) throws IOException {
        JSONObject body = record(ex).json();
        JSONObject header = body != null ? body.optJSONObject("header") : null;
        String aid = header != null ? header.optString("aid", "") : "";
        String openudid = header != null ? header.optString("openudid", "") : "";
        String clientudid = header != null ? header.optString("clientudid", "") : "";
        if (aid.isEmpty() || (openudid.isEmpty() && clientudid.isEmpty())) {
            json(ex, 400, error("header needs aid and openudid or clientudid"));
            return;
        }
        // device_id and install_id are hashes of the request fields, so the same aid, openudid and
        // clientudid get the same ids again after a restart. new_user comes from sKnownDevices,
        // which lives only in this process's memory, so after a restart it reports 1 again for a
        // device it had already seen.
        long did = idOf(aid + "|" + openudid + "|" + clientudid);
        long iid = idOf(did + "|" + aid + "|" + header.optString("package", "") + "|" + clientudid);
        JSONObject o = success();
        try {
            o.put("device_id", did);
            o.put("install_id", iid);
            o.put("ssid", UUID.nameUUIDFromBytes((did + "/" + iid).getBytes(StandardCharsets.UTF_8)).toString());
            o.put("new_user", sKnownDevices.add(aid + "/" + did) ? 1 : 0);
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    /** Counts the items of each list in the body. */
    static void collect(HttpExchange ex) throws IOException {
        JSONObject body = record(ex).json();
        if (body == null) {
            json(ex, 400, error("body is not JSON"));
            return;
        }
        JSONObject o = success();
        int n = 0;
        for (String key : new String[]{"event_v3", "event", "log_data", "data", "events", "screen_list", "count", "timer", "store"}) {
            JSONArray a = body.optJSONArray(key);
            n += a != null ? a.length() : 0;
        }
        if (body.has("crash_type")) {
            n++;
        }
        try {
            o.put("received", n);
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    static void ok(HttpExchange ex) throws IOException {
        record(ex);
        json(ex, 200, success());
    }

    static void profile(HttpExchange ex) throws IOException {
        JSONObject body = record(ex).json();
        JSONObject header = body != null ? body.optJSONObject("header") : null;
        if (header == null || header.optString("device_id", "").isEmpty()) {
            JSONObject e = error("profile needs a registered device");
            try {
                e.put("code", 400);
            } catch (Exception ignored) {
            }
            json(ex, 200, e);
            return;
        }
        json(ex, 200, success());
    }

    static void logSettings(HttpExchange ex) throws IOException {
        record(ex);
        JSONObject o = success();
        JSONObject file = dataFile("log_settings.json");
        try {
            o.put("config", file.optJSONObject("config") != null ? file.optJSONObject("config") : new JSONObject());
            o.put("ab_config", file.optJSONObject("ab_config") != null ? file.optJSONObject("ab_config") : new JSONObject());
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    /** Event library settings: the data file's values, server_time now (ms); needs the common aid. */
    static void eventSettings(HttpExchange ex) throws IOException {
        Received r = record(ex);
        if (r.query == null || queryParam(r.query, "aid") == null) {
            json(ex, 200, error("aid missing"));
            return;
        }
        JSONObject o = success();
        try {
            JSONObject data = dataFile("event_settings.json");
            data.put("server_time", System.currentTimeMillis());
            o.put("data", data);
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    static void monitorSettings(HttpExchange ex) throws IOException {
        record(ex);
        JSONObject o = success();
        try {
            o.put("data", dataFile("monitor_settings.json"));
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    /** Lists the files of the uploaded zip. */
    static void alog(HttpExchange ex) throws IOException {
        Received r = record(ex);
        JSONArray files = new JSONArray();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                files.put(e.getName());
            }
        }
        if (files.length() == 0) {
            json(ex, 400, error("no log files"));
            return;
        }
        JSONObject o = success();
        try {
            o.put("files", files);
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    static void push(HttpExchange ex) throws IOException {
        JSONObject body = record(ex).json();
        String did = body != null ? body.optString("device_id", "") : "";
        if (did.isEmpty()) {
            json(ex, 400, error("device_id missing"));
            return;
        }
        JSONObject o = success();
        try {
            o.put("token", Long.toHexString(idOf("push|" + did + "|" + body.optString("install_id") + "|" + body.optInt("aid"))));
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    static void domains(HttpExchange ex) throws IOException {
        record(ex);
        JSONObject o = success();
        try {
            JSONObject data = dataFile("get_domains.json");
            String query = ex.getRequestURI().getQuery();
            data.put("request_aid", query == null ? null : queryParam(query, "aid"));
            o.put("data", data);
        } catch (Exception ignored) {
        }
        json(ex, 200, o);
    }

    private static String queryParam(String query, String key) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(key)) {
                return kv.substring(i + 1);
            }
        }
        return null;
    }
}
