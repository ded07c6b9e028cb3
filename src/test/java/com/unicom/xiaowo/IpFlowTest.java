/*
 * Runs the flow SDK's session lifecycle against the test server. The steps are start with a
 * subscribed or unsubscribed IMSI, activation through the JavaScript bridge of the page dialog,
 * proxy setup, region and flow queries, debug mode, and the local proxy service. Every SDK
 * callback is stored as "code message" in one thread-safe list, and start returns the code of the
 * entry its own call added. Before each test, reflection clears the SDK's static singletons and
 * resets serviceState, so sessions do not leak between tests. openSession gives later steps an
 * open proxy, and tests that start the local service on port 18917 stop it themselves.
 */
package com.unicom.xiaowo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.unicom.xiaowo.inner.ipflow.proxy.ProxyController;
import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;
import com.unicom.xiaowo.inner.session.IpFlowSdk;
import com.unicom.xiaowo.inner.ui.FlowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.FlowRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK stands alone: nothing of the app starts it
public class IpFlowTest {
    /**
     * start answers this IMSI with 1005 until the page activates it.
     */
    static final String SUBSCRIBED = "460011234567890";
    /**
     * start answers this IMSI with 1004, and show opens the order page for it.
     */
    static final String UNSUBSCRIBED = "460017654321098";
    /**
     * Thread-safe, because SDK callbacks arrive off the test thread while waitFor reads the list.
     */
    final List<String> results = new CopyOnWriteArrayList<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // a new process: the SDK's singletons start empty
        for (String[] f : new String[][]{{"com.unicom.xiaowo.IpFlow", "mIcSys"}, {"com.unicom.xiaowo.IpFlow", "mIpFlowSys"},
                {"com.unicom.xiaowo.inner.session.IpFlowSdk", "IFS"}}) {
            // Fields are looked up by name, so renaming any of them in the SDK makes setup fail
            // with NoSuchFieldException.
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // serviceState is static as well, so it is reset together with the singletons.
        java.lang.reflect.Field state = Class.forName("com.unicom.xiaowo.inner.session.IpFlowSdk").getDeclaredField("serviceState");
        state.setAccessible(true);
        state.set(null, 1);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs the main looper's due tasks and then sleeps 15 ms; 4000 × 15 ms is the
        // 60 s floor.
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) { // 60 s at least
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        // The failure message lists every result so far.
        assertTrue("timed out, results " + results, done.getAsBoolean());
    }

    /** The WebView of the page dialog on screen. */
    private static WebView page() {
        // Expects the latest dialog's content view to hold the WebView as its first child; any
        // other layout throws ClassCastException.
        return (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private int start(String imsi) throws InterruptedException {
        // The size is noted first, so the code read afterwards is this call's answer even when
        // older results exist.
        int before = results.size();
        IpFlow.getInstance().start(app, "cp1001", "app2001", "k3y-of-app2001", imsi, false, (c, m) -> results.add(c + " " + m));
        waitFor(() -> results.size() > before);
        // The code is the text before the first space, so "1005 …" gives 1005.
        return Integer.parseInt(results.get(before).split(" ")[0]);
    }

    /** A subscribed user's start, activated through the page: the session is open. */
    private void openSession() throws InterruptedException {
        start(SUBSCRIBED);
        IpFlow.getInstance().show(app);
        int before = results.size();
        ((FlowDialog.Bridge) shadowOf(page()).getJavascriptInterface("WoFlow")).reportAuthResult(2, 0, "18612345678", "device-key-1");
        waitFor(() -> results.size() > before);
    }

    @Test
    public void startSubscribedUserActivatesThroughThePageAndOpensTheProxy() throws Exception {
        assertEquals(1005, start(SUBSCRIBED)); // phone from one-key registration, but no device key yet
        IpFlow.getInstance().show(app);
        FlowDialog.Bridge page = (FlowDialog.Bridge) shadowOf(page()).getJavascriptInterface("WoFlow");
        int before = results.size();
        // The log count is noted before activation, so the wait below only sees a report sent by
        // this session.
        int logs = FlowRoutes.logs.size();
        page.reportAuthResult(2, 0, "18612345678", "device-key-1"); // the activation page's answer
        waitFor(() -> results.size() > before);
        assertTrue(results.toString(), results.get(before).startsWith("0 "));
        waitFor(() -> FlowRoutes.logs.size() > logs); // the session's report reached the log server
        assertTrue(WoProxyUtils.isRunning());
        // The proxy reads as the API host, a colon and then a port.
        assertTrue(ProxyController.getProxy(), ProxyController.getProxy().startsWith(FlowRoutes.API_HOST + ":"));
        // The server recorded a proxy session for the activated phone number.
        assertTrue(FlowRoutes.proxySessions.containsKey("18612345678"));
        // an open session answers a new start from its state, without asking the servers
        StubServer.requests.clear();
        assertEquals(0, start(SUBSCRIBED));
        assertTrue(StubServer.requests.toString(), StubServer.requestsFor(FlowRoutes.API_HOST).isEmpty());
    }

    @Test
    public void refreshOfTheProxyConnectionKeepsTheOpenSession() throws Exception {
        openSession();
        // This refresh must not end the session: no 9997 result is recorded, and a proxy is still
        // set.
        IpFlowSdk.getInstance().refresh(false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.toString(), results.stream().noneMatch(r -> r.startsWith("9997 ")));
        assertNotNull(ProxyController.getProxy());
    }

    @Test
    public void startUnsubscribedUserGivesNoOrderCode() throws Exception {
        assertEquals(1004, start(UNSUBSCRIBED)); // its province may order a product
    }

    @Test
    public void getProvinceAndFlowInfoReturnTheServersData() throws Exception {
        // A start comes first; its result is then cleared so that indexes 0 and 1 belong to
        // getProvince and getFlowInfo.
        start(UNSUBSCRIBED);
        results.clear();
        IpFlow.getInstance().getProvince((c, m) -> results.add(c + " " + m));
        waitFor(() -> results.size() == 1);
        IpFlow.getInstance().getFlowInfo((c, m) -> results.add(c + " " + m));
        waitFor(() -> results.size() == 2);
        // The text after the first space is JSON, and data.province is read from it.
        assertEquals("上海", new JSONObject(results.get(0).substring(results.get(0).indexOf(' ') + 1)).getJSONObject("data").getString("province"));
        assertEquals(0, new JSONObject(results.get(1).substring(results.get(1).indexOf(' ') + 1)).getJSONObject("data").getInt("total"));
    }

    @Test
    public void showOpensTheOrderPage() throws Exception {
        start(UNSUBSCRIBED);
        IpFlow.getInstance().show(app);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String url = shadowOf(page()).getLastLoadedUrl();
        // The order URL carries the app id in its path and the user's phone number as a query
        // parameter.
        assertTrue(url, url.startsWith("https://flow-service.example/FlowServer/app2001/order.html?phoneNumber=18687654321"));
    }

    @Test
    public void debugModeUsesTheTestServersBehindTheSetting() throws Exception {
        IpFlow.getInstance().start(app, "cp1001", "app2001", "k3y-of-app2001", UNSUBSCRIBED, false, (c, m) -> { });
        IpFlow.getInstance().setDebugMode(app, 1);
        assertEquals(1, IpFlow.getInstance().getDebugMode(app));
        StubServer.requests.clear();
        IpFlow.getInstance().getProvince((c, m) -> results.add(c + " " + m));
        waitFor(() -> results.size() == 1);
        // debug mode wiped the app's settings, so the server refuses the unsigned call
        assertTrue(results.get(0).startsWith("1014"));
        // The call went to the host named by the stub.ip property, at the getRegionInfo path.
        assertTrue(StubServer.requests.toString(), StubServer.requestsFor(System.getProperty("stub.ip")).contains(
                "POST " + System.getProperty("stub.ip") + " /wf-service/proxy/getRegionInfo.do"));
        // Switched off again so it does not carry into the tests that follow.
        IpFlow.getInstance().setDebugMode(app, 0);
    }

    @Test
    public void refreshRunsTheLocalProxyServiceTowardsTheOperatorsProxy() throws Exception {
        openSession();
        // Starts the local proxy service on port 18917; the socket below sends it plain HTTP/1.0
        // and expects a 200 answer relayed back.
        IpFlow.getInstance().refresh(app, 18917);
        try (Socket s = new Socket("127.0.0.1", 18917)) {
            OutputStream out = s.getOutputStream();
            out.write("GET /wf-service/proxy/x HTTP/1.0\r\nHost: flowproxy.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            String answer = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        }
        WebView other = new WebView(app);
        // setInfo applies the proxy to another WebView, which ProxyController then reports for it.
        IpFlow.getInstance().setInfo(other);
        assertNotNull(ProxyController.proxyOf(other));
        ProxyController.stopService();
    }

    @Test
    public void localProxyServiceAnswersAClientThatEndsItsRequestWithAHalfClose() throws Exception {
        openSession();
        IpFlow.getInstance().refresh(app, 18917);
        try (Socket s = new Socket("127.0.0.1", 18917)) {
            s.getOutputStream().write("GET /wf-service/proxy/x HTTP/1.0\r\nHost: flowproxy.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Half-closing the output marks the end of the request while keeping the socket open,
            // so the service has to answer after reading end of stream.
            s.shutdownOutput();
            String answer = new String(StubServer.readAll(s.getInputStream()), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        } finally {
            // Stopping in finally frees port 18917 even when the assertion fails.
            ProxyController.stopService();
        }
    }
}
