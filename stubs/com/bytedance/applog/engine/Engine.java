/*
 * Stand-in for the analytics SDK's engine: one thread that runs the workers (register, sender,
 * settings, activator when auto-active, user profile) and holds the event queue, the session and
 * the observers.
 */
package com.bytedance.applog.engine;

import android.content.Context;

import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.IHeaderCustomTimelyCallback;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.UriConfig;
import com.bytedance.applog.manager.DeviceManager;
import com.bytedance.applog.util.SessionObserverHolder;
import com.bytedance.applog.util.TLog;
import com.bytedance.common.utility.NetworkUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Engine {
    /** A resume after this long in the background starts a new session. */
    public static final long SESSION_GAP_MS = 30_000;

    private final Context mContext;
    private final InitConfig mConfig;
    private final DeviceManager mDm;
    private final NetMonitor mNetMonitor;
    private final Sender mSender;
    private final Register mRegister;
    private final List<BaseWorker> mWorkers = new ArrayList<>();
    private final List<IDataObserver> mObservers;
    private volatile IHeaderCustomTimelyCallback mHeaderCallback;
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "applog-engine");
        t.setDaemon(true);
        return t;
    });
    private volatile String mSessionId = UUID.randomUUID().toString();
    private volatile long mSessionStart = System.currentTimeMillis();
    private volatile long mPausedAt;
    private Activator mActivator;

    public Engine(Context context, InitConfig config, DeviceManager dm, List<IDataObserver> observers) {
        mContext = context;
        mConfig = config;
        mDm = dm;
        mObservers = observers != null ? observers : new CopyOnWriteArrayList<>();
        mNetMonitor = new NetMonitor(this);
        mRegister = new Register(this);
        mSender = new Sender(this);
        mWorkers.add(mRegister);
        mWorkers.add(mSender);
        mWorkers.add(new Configure(this));
        mWorkers.add(new UserProfileWorker(this));
    }

    public void start() {
        for (BaseWorker w : mWorkers) {
            schedule(w, 0);
        }
        if (mConfig.isAutoActive()) {
            manualActivate();
        }
        SessionObserverHolder.getInstance().onSessionStart(mSessionStart, mSessionId);
    }

    public synchronized void manualActivate() {
        if (mActivator == null) {
            mActivator = new Activator(this);
            schedule(mActivator, 0);
        }
    }

    private void schedule(final BaseWorker worker, long delay) {
        mExecutor.schedule(() -> {
            long next = worker.runOnce();
            if (next >= 0) {
                schedule(worker, next);
            }
        }, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    public Context getContext() { return mContext; }
    public DeviceManager getDm() { return mDm; }
    public UriConfig getUriConfig() { return mConfig.getUriConfig(); }
    public InitConfig getConfig() { return mConfig; }
    public IHeaderCustomTimelyCallback getHeaderCallback() { return mHeaderCallback; }
    public void setHeaderCallback(IHeaderCustomTimelyCallback cb) { mHeaderCallback = cb; }
    public String getSessionId() { return mSessionId; }

    boolean isNetworkAvailable() {
        return mNetMonitor.getNetworkType() != NetworkUtils.NetworkType.NONE.getValue();
    }

    public int queuedEvents() {
        return mSender.size();
    }

    /** Queues one event ("_kind": v3, v1 or misc) stamped with the session. */
    public void receive(JSONObject event) {
        try {
            event.put("session_id", mSessionId);
            event.put("local_time_ms", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        mSender.add(event);
    }

    /** Sends the register request again now. */
    public void reRegister() {
        mExecutor.execute(mRegister::runOnce);
    }

    /** Sends what is queued now, on the engine thread. */
    public void flush() {
        mExecutor.execute(mSender::runOnce);
    }

    public void onResume() {
        long now = System.currentTimeMillis();
        if (mPausedAt > 0 && now - mPausedAt > SESSION_GAP_MS) {
            JSONObject info = new JSONObject();
            try {
                info.put("duration", mPausedAt - mSessionStart);
            } catch (Exception ignored) {
            }
            SessionObserverHolder.getInstance().onSessionTerminate(mSessionStart, mSessionId, info);
            mSessionId = UUID.randomUUID().toString();
            mSessionStart = now;
            SessionObserverHolder.getInstance().onSessionStart(mSessionStart, mSessionId);
        }
        mPausedAt = 0;
    }

    public void onPause() {
        mPausedAt = System.currentTimeMillis();
    }

    void onBatchSent(JSONObject batch) {
        SessionObserverHolder.getInstance().onSessionBatchEvent(mSessionStart, mSessionId, batch);
    }

    void onRegistered(boolean changed, String oldDid, String did, String oldIid, String iid, String oldSsid, String ssid) {
        TLog.d("registered did=" + did + " iid=" + iid);
        for (IDataObserver o : mObservers) {
            try {
                o.onRemoteIdGet(changed, oldDid, did, oldIid, iid, oldSsid, ssid);
                o.onIdLoaded(did, iid, ssid);
            } catch (Throwable t) {
                TLog.e("observer failed", t);
            }
        }
        // events waiting for the ids can go now
        flush();
    }

    void onConfig(boolean changed, JSONObject config, JSONObject ab) {
        for (IDataObserver o : mObservers) {
            try {
                o.onRemoteConfigGet(changed, config);
                o.onRemoteAbConfigGet(changed, ab);
            } catch (Throwable t) {
                TLog.e("observer failed", t);
            }
        }
    }
}
