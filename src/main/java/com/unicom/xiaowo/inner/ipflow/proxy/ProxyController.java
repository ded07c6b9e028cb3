package com.unicom.xiaowo.inner.ipflow.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;
import com.unicom.xiaowo.inner.ipflow.upload.logging.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.upload.logging.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands the free-flow proxy to the app: remembers the proxy address that the session opened
 * (also across starts, in the app's settings), marks WebViews that should use it, and runs the
 * local proxy service: a loopback port whose connections are relayed to the operator's proxy.
 */
public final class ProxyController {
    private static final String PREFS = "unicom_xiaowo_proxy";
    private static Handler handler;
    private static boolean enabled;
    private static String proxyHost;
    private static String proxyPort;
    private static final Map<WebView, String> webViews = Collections.synchronizedMap(new WeakHashMap<>());
    private static ServerSocket service;

    private ProxyController() {
    }

    public static void init(Handler h, Context context) {
        handler = h;
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            proxyHost = p.getString("host", null);
            proxyPort = p.getString("port", null);
        }
    }

    /** Forgets the address in memory (a new one is about to be saved or cleared). */
    public static synchronized void reset() {
        proxyHost = null;
        proxyPort = null;
    }

    public static synchronized void saveProxy(Context context, String host, String port) {
        proxyHost = host;
        proxyPort = port;
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("host", host).putString("port", port).apply();
        }
    }

    public static synchronized void clearProxy(Context context) {
        proxyHost = null;
        proxyPort = null;
        webViews.clear();
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** "host:port" of the saved proxy while enabled, or null. */
    public static synchronized String getProxy() {
        return enabled && proxyHost != null ? proxyHost + ":" + proxyPort : null;
    }

    /** Marks the WebView as using the proxy (when one is open) and tells the user when asked. */
    public static void setInfo(WebView webView, ConfigStore prefs, boolean showToast) {
        String proxy = getProxy();
        if (webView != null) {
            if (proxy != null && prefs != null && prefs.getAuthInfo() == 0) {
                webViews.put(webView, proxy);
            } else {
                webViews.remove(webView);
                proxy = null;
            }
            if (showToast) {
                Toast.makeText(webView.getContext(), proxy != null ? "免流已开启" : "免流未开启", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The proxy the WebView was set to use, or null. */
    public static String proxyOf(WebView webView) {
        return webViews.get(webView);
    }

    /**
     * Starts the local proxy service on the loopback port: each connection is relayed to the
     * operator's proxy that the engine is logged in to. Returns the bound port, or -1.
     */
    public static synchronized int startService(Context context, int port, Handler h) {
        if (h != null) {
            handler = h;
        }
        try {
            if (service != null) {
                if (service.getLocalPort() == port) {
                    return port;
                }
                service.close();
            }
            final ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            service = s;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(s);
                }
            }, "woproxy-service");
            t.setDaemon(true);
            t.start();
            Logger2.debug("proxy service on " + s.getLocalPort());
            return s.getLocalPort();
        } catch (IOException e) {
            Logger2.error("proxy service failed: " + e.getMessage());
            return -1;
        }
    }

    public static synchronized void stopService() {
        if (service != null) {
            try {
                service.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            service = null;
        }
    }

    private static void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            Socket client = null;
            try {
                client = s.accept();
                String upstream = WoProxyUtils.currentProxy();
                if (upstream == null) {
                    client.close();
                    continue;
                }
                int colon = upstream.lastIndexOf(':');
                final Socket remote = new Socket(upstream.substring(0, colon), Integer.parseInt(upstream.substring(colon + 1)));
                pump(client, remote);
                pump(remote, client);
            } catch (IOException | RuntimeException e) {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                        // already closed
                    }
                }
                if (s.isClosed()) {
                    return;
                }
            }
        }
    }

    private static void pump(final Socket from, final Socket to) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                    // one side closed
                    closeBoth(from, to);
                } finally {
                    synchronized (ProxyController.class) {
                        try {
                            to.shutdownOutput();
                        } catch (IOException ignored) {
                            // already closed
                        }
                        if (from.isOutputShutdown()) {
                            closeBoth(from, to);
                        }
                    }
                }
            }
        }, "woproxy-relay");
        t.setDaemon(true);
        t.start();
    }

    private static void closeBoth(Socket a, Socket b) {
        try {
            a.close();
        } catch (IOException ignored) {
            // already closed
        }
        try {
            b.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
