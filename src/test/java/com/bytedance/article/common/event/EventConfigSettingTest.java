/*
 * Follows EventConfigSetting's settings fetch through the stub analytics routes. With nothing
 * cached, the settings are asked for at once and refused until AppLog has a device id. After the
 * first event batch is posted they are fetched again and stored in the event_setting_config
 * preferences. waitFor polls a probe until it returns something other than null or false.
 */
package com.bytedance.article.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ss.android.common.applog.AppLogWrapper;
import com.ss.android.common.applog.UrlConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.Supplier;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventConfigSettingTest {

    /**
     * Polls every 25 ms at most 2400 times, returning the first value other than null and
     * Boolean.FALSE. 2400 × 25 ms is 60 s, plus the time the probes take. Past that it throws
     * AssertionError.
     */
    static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 2400; i++) { // 60 s at least
            T v = probe.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void withoutCacheSettingsAreFetchedAgainAfterAPostAndStoredForTheNextStart() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("event_setting_config", 0);

        // no cache: fetched at once, but without the analytics ids the server refuses
        EventConfigSetting.getInstance(app).initEventLib();
        waitFor(() -> !AnalyticsRoutes.received("/collect/applog/v3/settings/").isEmpty());
        Thread.sleep(1100); // the next fetch is due a second after this one began
        // The refused fetch gave no settings, so nothing is stored yet.
        assertFalse(sp.contains("event_config_json"));

        AppLogWrapper.init(app, true, UrlConfig.DEFAULT);
        // Waits until AppLog has a server device id, so later requests can carry the ids.
        waitFor(() -> !TextUtils.isEmpty(AppLogWrapper.getServerDeviceId()));
        EventConfigSetting.setHeaderHook(() -> new JSONObject());
        // Creating a screen records an event, which produces the first batch.
        new OtherScreen(ScreenNameConstants.HOMEPAGE).createScreen();

        // the first batch goes out at once; after it the settings are fetched again and stored
        waitFor(() -> !AnalyticsRoutes.received("/collect/v2/app_log/").isEmpty());
        String stored = waitFor(() -> sp.getString("event_config_json", null));
        JSONObject cfg = new JSONObject(stored);
        assertEquals(100, cfg.getInt("once_max_count"));
        assertEquals("http://log.collector.example/collect/v2/app_log/", cfg.getJSONArray("report_host").getString(0));
        // local_time may trail server_time by at most 1000 ms.
        assertTrue(cfg.getLong("local_time") >= cfg.getLong("server_time") - 1000);
        assertTrue(sp.getLong("event_last_setting_fetch_time", 0) > 0);
        List<AnalyticsRoutes.Received> asked = AnalyticsRoutes.received("/collect/applog/v3/settings/");
        // The latest settings request, made after AppLog was started, carries aid in its query.
        assertTrue(asked.get(asked.size() - 1).query.contains("aid="));
    }
}
