package com.unicom.xiaowo.inner.ipflow.tools;

import com.unicom.xiaowo.codec.CharsetConstants;
import com.unicom.xiaowo.inner.ipflow.http.HttpConnector;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The proxy engine of the SDK (one per process, as the native engine it stands for): it holds the
 * connection data of the operator's proxy, logs in there on start (POST http://host:port/woproxy/login
 * with the signed login values) and is then "running" towards that proxy until closed. Apps reach
 * it through ProxyController. Results: 0 ok, -1 not configured or no answer, otherwise the proxy's
 * refusal code.
 */
public class WoProxyUtils {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "woproxy");
            t.setDaemon(true);
            return t;
        }
    });
    private static String host;
    private static int port;
    private static JSONObject login;
    private static volatile boolean running;
    private static int debugMode;

    public synchronized void setConnInfo(String host, int port, String user, String phoneEnc, String pid,
            String appId, String sign, String ts, String nonce) {
        WoProxyUtils.host = host;
        WoProxyUtils.port = port;
        JSONObject j = new JSONObject();
        try {
            j.put("user", user).put("phone", phoneEnc).put("pid", pid).put("appid", appId)
                    .put("sign", sign).put("ts", ts).put("nonce", nonce);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        login = j;
    }

    public synchronized int start() {
        if (host == null || login == null) {
            return -1;
        }
        final String url = "http://" + host + ":" + port + "/woproxy/login";
        final byte[] body = login.toString().getBytes(CharsetConstants.DEFAULT_CHARSET);
        try {
            // the login runs off the caller's thread (the caller may be the main thread)
            Future<Integer> f = IO.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    HttpConnector.Answer a = new HttpConnector().execute(url, "POST", "application/json", body);
                    if (a.status != 200) {
                        return -1;
                    }
                    String code = new JSONObject(new String(a.body, CharsetConstants.DEFAULT_CHARSET)).optString("rescode", "-1");
                    return "0000".equals(code) ? 0 : Integer.parseInt(code);
                }
            });
            int result = f.get(20, TimeUnit.SECONDS);
            running = result == 0;
            return result;
        } catch (Exception e) {
            running = false;
            return -1;
        }
    }

    public synchronized int close() {
        running = false;
        return 0;
    }

    public void setDebugMode(int mode) {
        debugMode = mode;
    }

    public static boolean isRunning() {
        return running;
    }

    /** "host:port" of the proxy the engine is logged in to, or null. */
    public static String currentProxy() {
        return running ? host + ":" + port : null;
    }
}
