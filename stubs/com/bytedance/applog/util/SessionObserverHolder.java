/* Stand-in for the analytics SDK's session observer list. */
package com.bytedance.applog.util;

import com.bytedance.applog.ISessionObserver;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionObserverHolder implements ISessionObserver {
    private static final SessionObserverHolder INSTANCE = new SessionObserverHolder();
    private final List<ISessionObserver> mObservers = new CopyOnWriteArrayList<>();

    public static SessionObserverHolder getInstance() {
        return INSTANCE;
    }

    public void add(ISessionObserver o) {
        if (o != null) {
            mObservers.add(o);
        }
    }

    public void remove(ISessionObserver o) {
        mObservers.remove(o);
    }

    public int getObserverSize() {
        return mObservers.size();
    }

    @Override
    public void onSessionStart(long start, String id) {
        for (ISessionObserver o : mObservers) o.onSessionStart(start, id);
    }

    @Override
    public void onSessionTerminate(long start, String id, JSONObject info) {
        for (ISessionObserver o : mObservers) o.onSessionTerminate(start, id, info);
    }

    @Override
    public void onSessionBatchEvent(long start, String id, JSONObject batch) {
        for (ISessionObserver o : mObservers) o.onSessionBatchEvent(start, id, batch);
    }
}
