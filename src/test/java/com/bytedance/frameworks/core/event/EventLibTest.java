/*
 * Runs the event pipeline end to end. It starts the stub server, initialises the app log and waits
 * for a server device id, then seeds stored settings, an expired event and an empty screen. Next
 * it drives a screen through enter, events and leave. Events stay stored until a header hook
 * exists; after that they are posted in batches of at most three per screen entry, with the seeded
 * session, device id and sync time in the header, and are deleted once sent. waitFor polls
 * asynchronous work, and sentEvents flattens every collected body into per-event tuples.
 */
package com.bytedance.frameworks.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bytedance.article.common.event.EventConfigSetting;
import com.bytedance.article.common.event.OtherScreen;
import com.bytedance.article.common.event.ScreenNameConstants;
import com.ss.android.common.applog.AppLogWrapper;
import com.ss.android.common.applog.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventLibTest {

    /**
     * Polls every 25 ms up to 2400 times and returns the first value that is non-null and not
     * Boolean.FALSE, so a probe may return either a result or a boolean condition; 2400 × 25 ms =
     * 60 s of sleep alone.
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

    /** Every event the collector got, each as {event, screen entry, batch}. */
    static List<JSONObject[]> sentEvents() {
        List<JSONObject[]> out = new ArrayList<>();
        // Each body nests screen_list, then screen entries, then events; each event keeps its
        // screen entry and body so the header and screen fields can be checked per event.
        for (AnalyticsRoutes.Received r : AnalyticsRoutes.received("/collect/v2/app_log/")) {
            JSONObject body = r.json();
            JSONArray screens = body.optJSONArray("screen_list");
            // A body without a screen_list adds nothing, and the null check runs on every pass.
            for (int i = 0; screens != null && i < screens.length(); i++) {
                JSONArray events = screens.optJSONObject(i).optJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    out.add(new JSONObject[]{events.optJSONObject(j), screens.optJSONObject(i), body});
                }
            }
        }
        return out;
    }

    static Map<String, String> map(String k, String v) {
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    @Test
    public void screenEventsAreStoredBatchedSentAndDeleted() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppLogWrapper.init(app, true, UrlConfig.DEFAULT);
        // The server device id is needed later to match the header's device_id, so the probe
        // returns null until it is non-empty.
        String did = waitFor(() -> TextUtils.isEmpty(AppLogWrapper.getServerDeviceId()) ? null : AppLogWrapper.getServerDeviceId());

        // settings a previous run stored: hosts without a dot are dropped, the refused channel is tried first
        app.getSharedPreferences("event_setting_config", 0).edit()
                .putString("event_config_json", new JSONObject()
                        .put("report_host", new JSONArray().put("nohost")
                                .put("http://log.collector.example/collect_off/")
                                .put("http://log.collector.example/collect/v2/app_log/"))
                        .put("once_max_count", 3).put("polling_interval", 1)
                        .put("server_time", 5000).put("local_time", 5200).toString())
                .putLong("event_last_setting_fetch_time", System.currentTimeMillis()).commit();
        // an event older than a week and a screen without events
        EventDBHelper.getInstance(app);
        // Both rows use session 7, the id the session hook returns below, and screen id 'old'; the
        // event's time is 8 × 24 × 3600 × 1000 ms, eight days, in the past.
        SQLiteDatabase db = app.openOrCreateDatabase(EventDBHelper.DB_NAME, 0, null);
        db.execSQL("insert into event(screen_id, session_id, type, timestamp, value) values ('old', 7, 0, ?, ?)",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "{\"event_name\":\"stale\"}"});
        db.execSQL("insert into screen(screen_id, session_id, value) values ('old', 7, '{\"screen_id\":\"old\"}')");
        db.close();

        // The library is initialised only after the stored settings and rows are in place, and the
        // session hook is set right after.
        EventConfigSetting.getInstance(app).initEventLib();
        EventConfigSetting.setSessionIDHook(() -> 7L);

        OtherScreen screen = new OtherScreen(ScreenNameConstants.MALL);
        screen.setScreenContext(map("tab", "phones"));
        // This event is added to the screen before createScreen.
        screen.addEventToList(Event.obtain("queued_before_enter"));
        screen.createScreen();
        // no header yet: the events stay in the store, nothing is posted
        EventDBHelper store = EventDBHelper.getInstance(app);
        // Two stored events are the enter event and the queued one, the first two names checked
        // below; the expired 'old' event must be gone by then.
        waitFor(() -> store.getEventCount(null) == 2 && !store.hasEvent("old", 7));
        assertTrue(AnalyticsRoutes.received("/collect/v2/app_log/").isEmpty());

        // The header is copied through its string form, and any failure gives null, the same state
        // as having no header.
        EventConfigSetting.setHeaderHook(() -> {
            try {
                return new JSONObject(com.bytedance.applog.AppLog.getHeader().toString());
            } catch (Exception e) {
                return null;
            }
        });
        // Adds click_0 to click_3.
        for (int i = 0; i < 4; i++) {
            screen.onScreenEvent("click_" + i);
        }
        screen.onOtherEvent("share");
        screen.setLeaveContext(map("reason", "back"));
        screen.screenDestroyAndLeave();

        // 8 = enter, queued_before_enter, four clicks, share and leave.
        List<JSONObject[]> sent = waitFor(() -> sentEvents().size() >= 8 ? sentEvents() : null);
        // The store empties only after the events are posted.
        waitFor(() -> store.getEventCount(null) == 0);
        List<String> names = new ArrayList<>();
        boolean severalInOne = false;
        for (JSONObject[] e : sent) {
            names.add(e[0].getString("event_name"));
            JSONObject header = e[2].getJSONObject("header");
            assertEquals("7", header.getString("session_id"));
            assertEquals(did, header.getString("device_id"));
            // The stored server_time 5000 and local_time 5200 combine to "5000_5200".
            assertEquals("5000_5200", header.getString("sync_time"));
            assertEquals(ScreenNameConstants.MALL, e[1].getString("screen_name"));
            assertEquals("phones", e[1].getJSONObject("context").getString("tab"));
            // The stored once_max_count of 3 caps the events in one screen entry, and the flag
            // below proves some entries hold more than one.
            assertTrue(e[1].getJSONArray("events").length() <= 3);
            severalInOne |= e[1].getJSONArray("events").length() > 1;
        }
        assertEquals(8, sent.size());
        assertTrue(severalInOne);
        assertEquals("enter", names.get(0)); // the batch held without a header goes first
        assertEquals("queued_before_enter", names.get(1));
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals("[click_0, click_1, click_2, click_3, enter, leave, queued_before_enter, share]", sorted.toString());
        JSONObject[] leave = sent.get(names.indexOf("leave"));
        assertEquals("back", leave[0].getJSONObject("context").getString("reason"));
        assertTrue(leave[1].getLong("leave_time") >= leave[1].getLong("enter_time"));
        // An event from onOtherEvent carries type 1.
        assertEquals(1, sent.get(names.indexOf("share"))[0].getInt("type"));
        assertTrue(StubServer.requests.toString().contains("/collect_off/")); // refused channel tried first
        // Reads the screen table directly to prove the 'old' screen row was removed.
        try (Cursor c = app.openOrCreateDatabase(EventDBHelper.DB_NAME, 0, null)
                .rawQuery("select count(*) from screen where screen_id = 'old'", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0)); // the expired event was dropped, then its empty screen
        }

        // config rules: null ignored, another log type or no channels refused
        EventLib.updateConfig(null);
        // A log type other than "event" is refused even with a report channel given.
        assertThrows(RuntimeException.class, () -> EventLib.updateConfig(new com.bytedance.frameworks.core.event.Config.Builder()
                .setLogType("other").setReportChannels(Collections.singletonList("http://a.b/")).build()));
        // The "event" log type with no report channels is refused too.
        assertThrows(RuntimeException.class, () -> EventLib.updateConfig(new com.bytedance.frameworks.core.event.Config.Builder()
                .setLogType("event").build()));
        // The expired event never reached the collector.
        assertFalse(sorted.contains("stale"));
    }
}
