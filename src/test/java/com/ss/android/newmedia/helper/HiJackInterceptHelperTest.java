package com.ss.android.newmedia.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import stub.server.LoggingRoutes;
import stub.server.StubServer;

/** WebView requests are checked against the rule list fetched from the blacklist server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HiJackInterceptHelperTest {

    @Test
    public void requestsToListedHostsAndPathsAreBlocked() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        final AtomicBoolean enabled = new AtomicBoolean(true);
        // rules kept by an earlier run are in force from the start
        app.getSharedPreferences(HiJackInterceptHelper.SP_HIJACK_INFO, 0).edit()
                .putString("url_path_store", "[{\"host\":\"saved.hijack.example\",\"paths\":[\"/p\"]}]").commit();
        HiJackInterceptHelper helper = HiJackInterceptHelper.init(app, new HiJackInterceptHelper.IHijackIntercept() {
            public boolean isHijackInterceptEnable() { return enabled.get(); }
            public long getHijackInterceptRefreshInterval() { return 60; }
        });
        WebView web = new WebView(app);
        assertNotNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://saved.hijack.example/p/1")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://ads.hijack.example/x")));

        helper.tryCheckSettings();
        // the fetched rules are swapped in, then kept for the next start
        for (int i = 0; i < 3000 && !app.getSharedPreferences(HiJackInterceptHelper.SP_HIJACK_INFO, 0)
                .getString("url_path_store", "").contains("cdn.hijack.example"); i++) {
            Thread.sleep(20);
        }
        int queued = MonitorUtils.batch().size();
        // a host with no paths: everything blocked, with an empty text body
        WebResourceResponse blocked = HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://ads.hijack.example/x"));
        assertNotNull(blocked);
        assertEquals("text/plain; charset=UTF-8", blocked.getMimeType());
        assertEquals(-1, blocked.getData().read());
        // listed path prefixes of a host, host:port keys
        assertNotNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://cdn.hijack.example/inject/a.js")));
        assertNotNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("http://cdn.hijack.example/track.js?v=2")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://cdn.hijack.example/app.js")));
        assertNotNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("http://shop.hijack.example:8080/promo/1")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("http://shop.hijack.example/promo/1")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://other.example/")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://saved.hijack.example/p/1")));
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("file:///ads.hijack.example/x")));
        shadowOf(Looper.getMainLooper()).idle();
        // each blocked request is reported (its log record and counts) to the monitor
        assertTrue(MonitorUtils.batch().size() - queued >= 8);

        // a switched-off interceptor lets everything through
        enabled.set(false);
        assertNull(HiJackInterceptHelper.tryHandleWebviewUri(web, Uri.parse("https://ads.hijack.example/x")));
    }
}
