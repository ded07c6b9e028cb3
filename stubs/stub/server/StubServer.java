/*
 * Stand-in for the servers the app talks to (not the real services): one HTTP and one HTTPS
 * listener on a loopback address (-Dstub.ip, default 127.0.0.1; ports -Dstub.httpPort/-Dstub.httpsPort,
 * default 80/443). The JVM maps the code's host names to that address through
 * -Djdk.net.hosts.file (made by tools/stub-net.sh from stubs/hosts.txt), so the URLs in the code stay.
 * Each region's routes live in their own class, named in ROUTES, with a static install(); they
 * answer from the request and from files under the data folder (-Dstub.data, default stubs/data).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One route: requests whose host matches (null = any) and whose path starts with prefix. */
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Route classes, each with a static install(); a missing class is skipped. */
    private static final String[] ROUTES = {
            "stub.server.AgreementRoutes",
            "stub.server.NetworkRoutes",
            "stub.server.DynamicRoutes",
            "stub.server.UpdateRoutes",
            "stub.server.FlowRoutes",
            "stub.server.LoggingRoutes",
            "stub.server.AnalyticsRoutes",
            "stub.server.ImageRoutes",
            "stub.server.VesselRoutes",
    };

    private static final List<Object[]> routes = new CopyOnWriteArrayList<>();
    /** Every request seen, as "METHOD host path", for tests and the start's log. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer http;
    private static HttpsServer https;
    private static SSLContext ssl;

    private StubServer() {
    }

    public static void route(String host, String pathPrefix, Handler handler) {
        routes.add(new Object[]{host, pathPrefix, handler});
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        for (String name : ROUTES) {
            try {
                Class.forName(name).getMethod("install").invoke(null);
            } catch (ClassNotFoundException e) {
                // that region's routes are not built yet
            }
        }
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.httpPort", 80)), 50);
        http.createContext("/", StubServer::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (tls() != null) {
            https = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.httpsPort", 443)), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::dispatch);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            // One request to itself, so the JVM's first TLS handshake is not paid by the app.
            try (InputStream in = new java.net.URL("https://" + ip + ":" + https.getAddress().getPort() + "/").openConnection().getInputStream()) {
                readAll(in);
            } catch (IOException expected) {
                // 404: no route for the bare address
            }
        }
    }

    /** The TLS context of the stand-in's certificate (-Dstub.keystore), or null when none is set. */
    static synchronized SSLContext tls() throws Exception {
        String keystore = System.getProperty("stub.keystore");
        if (ssl == null && keystore != null) {
            char[] pass = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        return ssl;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + host + " " + ex.getRequestURI());
        Object[] best = null;
        for (Object[] r : routes) {
            if ((r[0] == null || r[0].equals(host)) && path.startsWith((String) r[1])
                    && (best == null || ((String) r[1]).length() > ((String) best[1]).length())) {
                best = r;
            }
        }
        try {
            if (best == null) {
                send(ex, 404, "text/plain", ("no route for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                ((Handler) best[2]).handle(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The data folder, or a file in it. */
    public static File data(String relative) {
        return new File(System.getProperty("stub.data", "stubs/data"), relative);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends a file of the data folder, or 404 when it is missing. */
    public static void sendFile(HttpExchange ex, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", ("missing " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            send(ex, 200, contentType, readAll(in));
        }
    }

    public static List<String> requestsFor(String host) {
        List<String> out = new ArrayList<>();
        for (String r : requests) {
            if (r.split(" ")[1].equals(host)) {
                out.add(r);
            }
        }
        return out;
    }
}
