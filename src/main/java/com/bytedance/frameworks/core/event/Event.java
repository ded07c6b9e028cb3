package com.bytedance.frameworks.core.event;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One tracked event. Page events (enter, leave) stamp the screen record's enter or leave time;
 * EventRecorder fills in the session and network type when the event is saved, and the owning
 * screen attaches its record to events that have none.
 */
public class Event {
    /** Events of a screen: enter, leave and those the screen reports. */
    public static final int TYPE_SCREEN = 0;
    /** Events outside the screen flow. */
    public static final int TYPE_OTHER = 1;

    public static final String EVENT_ENTER = "enter";
    public static final String EVENT_LEAVE = "leave";

    final String event_name;
    final int type;
    final long timestamp;
    ScreenRecord screenRecord;
    long session_id;
    int network_type;
    Map<String, String> context;

    Event(String name, int type) {
        this.event_name = name;
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public static Event obtain(String name) {
        return new Event(name, TYPE_SCREEN);
    }

    public static Event obtainOther(String name) {
        return new Event(name, TYPE_OTHER);
    }

    /** Adds key, value pairs to the event's context. */
    public Event addContext(String... pairs) {
        if (context == null) {
            context = new HashMap<>();
        }
        Utils.putMap(context, pairs);
        return this;
    }

    /** Entering current, coming from previous (null when unknown). */
    static Event obtainPageEnterEvent(ScreenRecord current, ScreenRecord previous, Map<String, String> context) {
        Event e = new Event(EVENT_ENTER, TYPE_SCREEN);
        current.enter_time = e.timestamp;
        current.leave_time = 0;
        if (previous != null) {
            current.prev_screen_id = previous.screen_id;
            current.prev_screen_name = previous.screen_name;
            current.prev_screen_context = previous.context;
        }
        e.screenRecord = current;
        e.context = copy(context);
        return e;
    }

    static Event obtainPageLeaveEvent(ScreenRecord current, Map<String, String> context) {
        Event e = new Event(EVENT_LEAVE, TYPE_SCREEN);
        current.leave_time = e.timestamp;
        e.screenRecord = current;
        e.context = copy(context);
        return e;
    }

    /** The leave of the last screen of the stack: the context marks it closed. */
    static Event obtainPageClosedEvent(ScreenRecord current, ScreenRecord previous) {
        Event e = obtainPageLeaveEvent(current, null);
        e.addContext("closed", "1");
        if (previous != null) {
            e.addContext("prev_screen_id", previous.screen_id);
        }
        return e;
    }

    /** Callers reuse and clear their maps after the call; the event is stored later. */
    private static Map<String, String> copy(Map<String, String> context) {
        return context != null ? new HashMap<>(context) : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        Utils.putJsonObject(json, "event_name", event_name);
        Utils.putJsonObject(json, "type", type);
        Utils.putJsonObject(json, "timestamp", timestamp);
        Utils.putJsonObject(json, "session_id", session_id);
        Utils.putJsonObject(json, "nt", network_type);
        JSONObject ctx = Utils.map2JsonObject(context);
        if (ctx != null && ctx.length() > 0) {
            Utils.putJsonObject(json, "context", ctx);
        }
        return json;
    }

    @Override
    public String toString() {
        return "Event{" + toJson() + ", screen=" + (screenRecord != null ? screenRecord.screen_id : null) + "}";
    }
}
