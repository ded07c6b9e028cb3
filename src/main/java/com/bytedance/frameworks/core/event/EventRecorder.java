package com.bytedance.frameworks.core.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Where screens hand their events: stamps session and network type and passes them to the
 * EventQueue worker, which is started once EventLib is initialized and the first event is queued,
 * so its first pass stores and sends that event. Events saved before init are dropped (the library
 * has no store yet).
 */
public final class EventRecorder {
    private final AtomicBoolean mStopFlag = new AtomicBoolean(false);
    private EventQueue mQueue;

    EventRecorder() {
    }

    private synchronized EventQueue queue() {
        if (mQueue == null) {
            try {
                EventLib.getConfig();
            } catch (RuntimeException notInit) {
                return null;
            }
            mQueue = new EventQueue(EventLib.getContext(), mStopFlag);
        }
        return mQueue;
    }

    public boolean saveEvent(Event event) {
        if (event == null) {
            return false;
        }
        EventQueue queue = queue();
        if (queue == null) {
            return false;
        }
        event.session_id = EventLib.getSessionId();
        event.network_type = EventLib.getNetworkType();
        if (event.screenRecord != null) {
            // one screen row per (screen, session): the screen joins the session of its events
            event.screenRecord.session_id = event.session_id;
        }
        boolean queued = queue.enqueue(event);
        synchronized (this) {
            if (queue.getState() == Thread.State.NEW) {
                queue.start();
            }
        }
        return queued;
    }

    /** Adds the page settings' string values to the screen's context. */
    public void addConfig(ScreenRecord screenRecord, JSONObject config) {
        if (screenRecord == null || config == null) {
            return;
        }
        if (screenRecord.context == null) {
            screenRecord.context = new HashMap<>();
        }
        for (Iterator<String> it = config.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = config.opt(key);
            if (value instanceof String) {
                screenRecord.context.put(key, (String) value);
            }
        }
    }
}
