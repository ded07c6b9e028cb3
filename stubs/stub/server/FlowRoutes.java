/*
 * Stand-in servers of the carrier data-flow SDK (not the operator's services): the flow API
 * (flowproxy.example:9093/wf-service/proxy/*.do), the province forbid list (flowstore.example:8180),
 * the event-log server (logserver.example:8061), the operator's H5 pages (flow-service.example),
 * one-key registration (account.example) and the login of the free-flow proxy (/woproxy/login on the
 * proxy host). The test servers that the code names by fixed address (debug mode 1) are reached
 * through the setting xiaowo.testServer, which the stand-in setup points at this machine; their
 * ports 9093, 50010 and 8060 are served here too. These ports speak TLS (the stand-in's certificate);
 * the free-flow proxy of flow/servers.json (PROXY_PORT) is plain TCP.
 *
 * The protocol is computed as the SDK computes it: requests carry sign values (reqTime, channel,
 * version, sign = hex SHA-512 of reqTime+channel+"3.0"+appid, appid) and "data"; phone numbers and
 * tokens travel AES-128/ECB/PKCS5 encrypted with the MD5 of the app's key, Base64. Answers come from
 * the files under the data folder's "flow/": apps.json (apps with key and products), users.json
 * (subscribers by IMSI: phone, province, orders, device key, traffic) and servers.json (the proxies).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowRoutes {
    public static final String API_HOST = "flowproxy.example";
    public static final String STORE_HOST = "flowstore.example";
    public static final String LOG_HOST = "logserver.example";
    public static final String PAGE_HOST = "flow-service.example";
    public static final String ACCOUNT_HOST = "account.example";
    /** Port of the free-flow proxy (flow/servers.json and the SDK's default), plain TCP. */
    private static final int PROXY_PORT = 9094;
    /** Ports the code's URLs name besides 80/443 (named hosts and the test servers), over TLS, and the proxy's. */
    private static final int[] PORTS = {9093, 8180, 8061, 50010, 8060, PROXY_PORT};

    /** Event records the log server took (tag and body). */
    public static final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** Tokens issued by chkUser.do, by phone number. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Proxy logins accepted: phone number to proxy session. */
    public static final Map<String, String> proxySessions = new ConcurrentHashMap<>();

    private static final Map<String, StubServer.Handler> byPath = new LinkedHashMap<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    private FlowRoutes() {
    }

    public static synchronized void install() throws Exception {
        byPath.put("/wf-service/proxy/", FlowRoutes::api);
        byPath.put("/woproxy/login", FlowRoutes::proxyLogin);
        byPath.put("/server/store/servicedata.do", FlowRoutes::forbidList);
        byPath.put("/logserver/woflow/", FlowRoutes::log);
        byPath.put("/FlowServer/", FlowRoutes::page);
        StubServer.route(PAGE_HOST, "/FlowServer/", FlowRoutes::page);
        StubServer.route(ACCOUNT_HOST, "/user/uac/user/one_key_reg", FlowRoutes::oneKeyReg);
        if (servers.isEmpty()) {
            String ip = System.getProperty("stub.ip", "127.0.0.1");
            SSLContext ssl = StubServer.tls();
            for (int port : PORTS) {
                boolean secure = ssl != null && port != PROXY_PORT;
                // Each port gets its own server, and each sends "/" to dispatch, so every port
                // answers the same path routes. The one on PROXY_PORT is plain HTTP and answers
                // only those routes, such as /woproxy/login; it forwards no connections, as a
                // proxy would.
                HttpServer s = secure ? HttpsServer.create(new InetSocketAddress(ip, port), 50) : HttpServer.create(new InetSocketAddress(ip, port), 50);
                if (secure) {
                    ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
                }
                s.createContext("/", FlowRoutes::dispatch);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                servers.add(s);
            }
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        StubServer.requests.add(ex.getRequestMethod() + " " + (host == null ? "" : host.replaceAll(":.*", "")) + " " + ex.getRequestURI());
        try {
            for (Map.Entry<String, StubServer.Handler> e : byPath.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    e.getValue().handle(ex);
                    return;
                }
            }
            StubServer.send(ex, 404, "text/plain", ("no route for " + path).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            StubServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the flow API ----

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject req;
        try {
            req = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, "9999", "请求格式错误", null);
            return;
        }
        JSONObject app = app(req.optString("appid"));
        String expected = sha512Hex(req.optString("reqTime") + req.optString("channel") + req.optString("version") + req.optString("appid"));
        if (app == null || !app.optString("cpid").equals(req.optString("channel"))
                || !"3.0".equals(req.optString("version")) || !expected.equals(req.optString("sign"))) {
            reply(ex, "0010", "签名错误", null);
            return;
        }
        JSONObject data = req.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String key = app.optString("key");
        try {
            switch (name) {
                case "getRegionInfo.do":
                    reply(ex, "0000", "成功", new JSONObject().put("province", regionOf(ex)));
                    return;
                case "getPhoneNumByNetInfo.do": {
                    JSONObject user = userBy("imsi", data.optString("imsi"));
                    if (user == null) {
                        reply(ex, "0001", "无法获取号码", null);
                    } else {
                        reply(ex, "0000", "成功", new JSONObject().put("phone", user.getString("phone")).toString());
                    }
                    return;
                }
                case "getUserFlowTraffic.do": {
                    JSONObject user = userBy("phone", decryptOrEmpty(data.optString("phone"), key));
                    if (user == null) {
                        reply(ex, "0001", "用户不存在", null);
                    } else {
                        JSONObject t = user.optJSONObject("traffic");
                        reply(ex, "0000", "成功", t == null ? new JSONObject() : t);
                    }
                    return;
                }
                case "getUserFlowInfo.do": {
                    JSONObject user = userBy("phone", decryptOrEmpty(data.optString("phone"), key));
                    reply(ex, "0000", "成功", ordersOf(user, app));
                    return;
                }
                case "chkUser.do":
                    checkUser(ex, data, app, key);
                    return;
                case "getServerInfo.do":
                    serverInfo(ex, data, key);
                    return;
                default:
                    reply(ex, "9999", "未知接口", null);
            }
        } catch (Exception e) {
            reply(ex, "9999", "系统异常: " + e, null);
        }
    }

    /** Order check: 0001 no order, 0003 quota used up, 0004 device key differs, else a token and the proxies. */
    private static void checkUser(HttpExchange ex, JSONObject data, JSONObject app, String key) throws Exception {
        String phone = decryptOrEmpty(data.optString("phone"), key);
        JSONObject user = userBy("phone", phone);
        if (user == null || ordersOf(user, app).length() == 0) {
            reply(ex, "0001", "无订购关系", null);
            return;
        }
        if (user.optBoolean("quotaUsedUp")) {
            reply(ex, "0003", "流量已用完", null);
            return;
        }
        if (!user.optString("idkey").equals(data.optString("idkey"))) {
            reply(ex, "0004", "IDKEY不一致", null);
            return;
        }
        // The token is random and is held only in the tokens map of this process. So
        // getServerInfo.do and the proxy login refuse any token issued before a restart.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(phone, token);
        JSONObject out = servers().put("token", token).put("lastReqTime", System.currentTimeMillis());
        reply(ex, "0000", "成功", encrypt(out.toString(), key));
    }

    /** Server list for a holder of a token issued by chkUser.do. */
    private static void serverInfo(HttpExchange ex, JSONObject data, String key) throws Exception {
        String phone = decryptOrEmpty(data.optString("phone"), key);
        String token = decryptOrEmpty(data.optString("token"), key);
        if (token.isEmpty() || !token.equals(tokens.get(phone))) {
            reply(ex, "0010", "鉴权失败", null);
            return;
        }
        reply(ex, "0000", "成功", encrypt(servers().toString(), key));
    }

    /** The free-flow proxies, flow/servers.json: srvList of protocol (1 TCP, 2 HTTP), proxy, host and port. */
    private static JSONObject servers() {
        return readObject("flow/servers.json");
    }

    /** Proxy login: the sign over phone, product, app, token and time must match the issued token. */
    private static void proxyLogin(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            JSONObject app = app(req.optString("appid"));
            String phone = app == null ? "" : decryptOrEmpty(req.optString("phone"), app.optString("key"));
            String token = tokens.get(phone);
            String sign = sha512Hex(req.optString("phone") + req.optString("pid") + req.optString("appid")
                    + (token == null ? "" : token) + req.optString("ts"));
            if (token == null || !sign.equals(req.optString("sign"))) {
                json(ex, new JSONObject().put("rescode", "0010").put("resmsg", "登录失败").toString());
                return;
            }
            proxySessions.put(phone, req.optString("nonce"));
            json(ex, new JSONObject().put("rescode", "0000").put("resmsg", "成功").toString());
        } catch (Exception e) {
            json(ex, "{\"rescode\":\"9999\",\"resmsg\":\"系统异常\"}");
        }
    }

    /** The app's products, each with canUse = the user's province is not in its forbid list. */
    private static void forbidList(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        JSONObject app = app(q.get("appid"));
        try {
            if (app == null || !app.optString("cpid").equals(q.get("cpid"))) {
                json(ex, "{\"resultcode\":\"1\",\"resultmsg\":\"unknown app\"}");
                return;
            }
            JSONObject user = userBy("phone", q.getOrDefault("usercode", ""));
            String province = user == null ? "" : user.optString("province");
            JSONArray out = new JSONArray();
            JSONArray products = app.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                JSONArray forbid = p.optJSONArray("forbidProvinces");
                boolean canUse = !province.isEmpty() && (forbid == null || !forbid.toString().contains("\"" + province + "\""));
                out.put(new JSONObject().put("pid", p.getString("pid")).put("pname", p.optString("pname")).put("canUse", canUse));
            }
            json(ex, new JSONObject().put("resultcode", "0").put("data", out).toString());
        } catch (Exception e) {
            json(ex, "{\"resultcode\":\"9999\"}");
        }
    }

    private static void log(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            logs.add(new JSONObject().put("tag", path.substring(path.lastIndexOf('/') + 1)).put("body", body));
            json(ex, "{\"rescode\":\"0000\",\"count\":" + logs.size() + "}");
        } catch (Exception e) {
            json(ex, "{\"rescode\":\"9999\"}");
        }
    }

    /** An H5 page: flow/pages/<page>.html with ${name} replaced by the query's values and ${idkey} by the user's device key. */
    private static void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        File f = StubServer.data("flow/pages/" + page);
        if (!page.endsWith(".html") || !f.isFile()) {
            StubServer.send(ex, 404, "text/plain", ("no page " + page).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Map<String, String> values = query(ex);
        JSONObject user = userBy("phone", values.get("phoneNumber"));
        values.put("idkey", user == null ? "" : user.optString("idkey"));
        for (Map.Entry<String, String> e : values.entrySet()) {
            html = html.replace("${" + e.getKey() + "}", e.getValue().replace("<", "&lt;").replace("'", "&#39;"));
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** One-key registration: the account of the SIM named by its IMSI. */
    private static void oneKeyReg(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getJSONObject("one_key_reg");
            JSONObject user = userBy("imsi", req.optString("imsi"));
            JSONObject out = user == null ? new JSONObject().put("err_cd", "1001").put("user_acct", "")
                    : new JSONObject().put("err_cd", "").put("user_acct", user.getString("phone"));
            json(ex, new JSONObject().put("one_key_reg", out).toString());
        } catch (Exception e) {
            StubServer.send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- data and protocol helpers ----

    private static JSONObject app(String appid) {
        JSONArray apps = readArray("flow/apps.json");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a != null && a.optString("appid").equals(appid)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject userBy(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        JSONArray users = readArray("flow/users.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && value.equals(u.optString(field))) {
                return u;
            }
        }
        return null;
    }

    /** The user's orders of the app's products. */
    private static JSONArray ordersOf(JSONObject user, JSONObject app) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray orders = user == null ? null : user.optJSONArray("orders");
        JSONArray products = app.optJSONArray("products");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            String pid = orders.getString(i);
            for (int j = 0; products != null && j < products.length(); j++) {
                if (pid.equals(products.getJSONObject(j).optString("pid"))) {
                    out.put(new JSONObject().put("pid", pid).put("pname", products.getJSONObject(j).optString("pname")));
                }
            }
        }
        return out;
    }

    /** Province of the caller's address (flow/regions.json: address to province, "*" for any other). */
    private static String regionOf(HttpExchange ex) {
        JSONObject regions = readObject("flow/regions.json");
        String addr = ex.getRemoteAddress().getAddress().getHostAddress();
        return regions.optString(addr, regions.optString("*", ""));
    }

    private static JSONArray readArray(String rel) {
        try {
            return new JSONArray(new String(Files.readAllBytes(StubServer.data(rel).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static JSONObject readObject(String rel) {
        try {
            return new JSONObject(new String(Files.readAllBytes(StubServer.data(rel).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, String code, String msg, Object data) throws IOException {
        try {
            JSONObject out = new JSONObject().put("rescode", code).put("resmsg", msg);
            if (data != null) {
                out.put("data", data);
            }
            json(ex, out.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String sha512Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"));
        return c;
    }

    static String encrypt(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decryptOrEmpty(String enc, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
