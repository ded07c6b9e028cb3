/*
 * Keeps a device id and install id and obtains them from the register service. init loads both ids
 * from shared preferences, tells each listener whether both were found, and starts a daemon thread
 * that runs loop. loop calls register whenever mPending is set, and register posts a JSON body to
 * each register URL in turn until one response holds two ids that pass checkId. onRegistered then
 * stores the ids, wakes callers blocked in tryWaitDeviceInit, notifies listeners and reports the
 * result. mPending and the mWake monitor link that thread to updateDeviceInfo and stop, and the
 * custom header entries are static, so every instance shares them.
 */
package com.ss.android.deviceregister.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.common.utility.NetworkClient;
import com.ss.android.deviceregister.DeviceParamsProvider;
import com.ss.android.deviceregister.DeviceRegisterManager;
import com.ss.android.deviceregister.DeviceRegisterParameterFactory;
import com.ss.android.deviceregister.PreInstallChannelCallback;
import com.ss.android.deviceregister.base.AppLogConstants;
import com.ss.android.deviceregister.base.ICustomMonitor;
import com.ss.android.deviceregister.base.ILogDepend;
import com.ss.android.deviceregister.base.RegistrationHeaderHelper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The legacy registration engine: loads the stored ids, and on a background thread posts
 * {"magic_tag":"ss_app_log","header":{..}} to the register URLs until one answers a valid
 * device_id and install_id, which are stored and announced to the listeners.
 */
public class RegisterServiceController {
    /**
     * Back-off after failed attempts: the n-th failure in a row waits RETRY_MS[min(n, 4) - 1], so
     * failures 1, 2 and 3 wait 2, 5 and 15 s, and the fourth and later wait 30 s each.
     */
    private static final long[] RETRY_MS = {2_000, 5_000, 15_000, 30_000};
    /**
     * Shared by every instance; each read and write synchronizes on the Bundle itself.
     */
    private static final Bundle sCustomHeader = new Bundle();
    private static volatile ICustomMonitor sCustomMonitor;
    private static volatile PreInstallChannelCallback sPreInstallCallback;
    private static volatile ILogDepend sLogDepend;
    /**
     * Wall-clock milliseconds of the last onUpdateActivityTime call; zero until the first call.
     */
    private static volatile long sLastActivityTime;
    private static final List<DeviceRegisterManager.OnDeviceConfigUpdateListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * tryWaitDeviceInit waits on this monitor and onRegistered notifies it.
     */
    private static final Object sWaitLock = new Object();

    private final Context mContext;
    /**
     * Empty until init loads stored ids or a registration succeeds. Volatile because the register
     * thread writes these ids and other threads read them through the getters.
     */
    private volatile String mDeviceId = "";
    private volatile String mInstallId = "";
    private volatile boolean mStopped;
    private Thread mThread;
    private final Object mWake = new Object();
    /**
     * True while an attempt is owed. init sets it when either stored id is missing, a failed
     * attempt sets it again, and updateDeviceInfo sets it on demand.
     */
    private volatile boolean mPending;

    public RegisterServiceController(Context context) {
        mContext = context;
    }

    /**
     * tryWaitDeviceInit reads the stored ids from this same file by name, so both must use the
     * same preference name.
     */
    private SharedPreferences sp() {
        return mContext.getSharedPreferences(AppLogConstants.getSPName(), Context.MODE_PRIVATE);
    }

    /**
     * Keys that are already present are overwritten; putCustomHeader later copies all entries into
     * a request header.
     */
    public static void addCustomHeader(Bundle headers) {
        synchronized (sCustomHeader) {
            sCustomHeader.putAll(headers);
        }
    }

    /**
     * Adds the shared entries under "custom" only when there is at least one, and adds the
     * pre-install channel when the callback gives a non-empty one. A JSON error skips the
     * remaining fields without a report.
     */
    public void putCustomHeader(JSONObject header) {
        synchronized (sCustomHeader) {
            try {
                JSONObject custom = new JSONObject();
                for (String k : sCustomHeader.keySet()) {
                    custom.put(k, sCustomHeader.get(k));
                }
                if (custom.length() > 0) {
                    header.put("custom", custom);
                }
                // The volatile field is read once, so a concurrent setter cannot change the
                // callback between the null check and the call.
                PreInstallChannelCallback cb = sPreInstallCallback;
                if (cb != null && !TextUtils.isEmpty(cb.getChannel())) {
                    header.put("pre_installed_channel", cb.getChannel());
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setCustomMonitor(ICustomMonitor monitor) { sCustomMonitor = monitor; }
    public static void setPreInstallChannelCallback(PreInstallChannelCallback cb) { sPreInstallCallback = cb; }
    public static void setILogDepend(ILogDepend depend) { sLogDepend = depend; }
    public static void onUpdateActivityTime() { sLastActivityTime = System.currentTimeMillis(); }
    public static long getLastActivityTime() { return sLastActivityTime; }

    public static void addOnDeviceRegisterConfigUpdateListener(DeviceRegisterManager.OnDeviceConfigUpdateListener l) {
        if (l != null) {
            sListeners.add(l);
        }
    }

    public void init() {
        mDeviceId = sp().getString("device_id", "");
        mInstallId = sp().getString("install_id", "");
        // Both ids must be non-empty to count as loaded. For example, a stored device_id without
        // an install_id makes local false, and a registration is queued.
        boolean local = !TextUtils.isEmpty(mDeviceId) && !TextUtils.isEmpty(mInstallId);
        for (DeviceRegisterManager.OnDeviceConfigUpdateListener l : sListeners) {
            l.onDidLoadLocally(local);
        }
        // Set before the thread starts, so its first pass already sees the owed request.
        mPending = !local;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "device-register");
        // A daemon thread does not keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Notifies under mWake to wake a thread that is waiting with no limit or in a back-off. An
     * attempt already inside register runs to its end first.
     */
    public void stop() {
        mStopped = true;
        synchronized (mWake) {
            mWake.notifyAll();
        }
    }

    /**
     * mPending is cleared before each attempt, so an updateDeviceInfo call that arrives during the
     * attempt leaves it true and causes another pass. If mPending is true while fails is 0, as
     * after such a request during a successful attempt, neither wait branch runs and the loop
     * registers again at once.
     */
    private void loop() {
        int fails = 0;
        while (!mStopped) {
            if (mPending) {
                mPending = false;
                if (register()) {
                    fails = 0;
                } else {
                    mPending = true;
                    fails++;
                }
            }
            // The stop check and the mPending check sit inside the lock that stop and
            // updateDeviceInfo take to notify. A notify therefore cannot fall between a check and
            // the wait.
            synchronized (mWake) {
                try {
                    if (mStopped) {
                        return;
                    }
                    if (!mPending) {
                        mWake.wait();
                    } else if (fails > 0) {
                        // Example: fails 3 gives index 2 and a 15 s wait; fails 9 is capped at
                        // index 3, a 30 s wait. A notify ends the wait early.
                        mWake.wait(RETRY_MS[Math.min(fails, RETRY_MS.length) - 1]);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good, as stop does.
                    return;
                }
            }
        }
    }

    /** One register attempt over every URL; true once ids were stored. */
    boolean register() {
        JSONObject header = new JSONObject();
        // When the helper cannot fill the header, the attempt fails with no network call and no
        // report, and loop schedules a retry.
        if (!RegistrationHeaderHelper.getHeader(mContext, header)) {
            return false;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("magic_tag", "ss_app_log").put("header", header).put("_gen_time", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // A network error, a response that is not JSON, or an id that fails checkId moves on to
        // the next URL. The first valid pair ends the attempt.
        for (String url : DeviceRegisterConfig.getDeviceRegisterURL()) {
            try {
                String resp = NetworkClient.getDefault().post(url, body.toString().getBytes(StandardCharsets.UTF_8), headers, null);
                JSONObject o = new JSONObject(resp);
                String did = o.optString("device_id", "");
                String iid = o.optString("install_id", "");
                if (com.bytedance.applog.manager.DeviceManager.checkId(did) && com.bytedance.applog.manager.DeviceManager.checkId(iid)) {
                    onRegistered(did, iid, o.optInt("new_user", 0));
                    return true;
                }
            } catch (Exception e) {
                // next URL
            }
        }
        // Reached when every URL failed, or when the list is empty, so there is one failure report
        // per attempt rather than per URL.
        report(false, null);
        return false;
    }

    /**
     * The in-memory ids are set first, so getDeviceId already returns the new id when waiters and
     * listeners run. Preferences are written with apply, which updates the in-memory map at once
     * and disk later. new_user is 0 when the response lacks it.
     */
    private void onRegistered(String did, String iid, int newUser) {
        mDeviceId = did;
        mInstallId = iid;
        sp().edit().putString("device_id", did).putString("install_id", iid).apply();
        ((DeviceParamsProvider) DeviceRegisterParameterFactory.getProvider(mContext)).saveDeviceId(did);
        synchronized (sWaitLock) {
            sWaitLock.notifyAll();
        }
        for (DeviceRegisterManager.OnDeviceConfigUpdateListener l : sListeners) {
            l.onDeviceRegistrationInfoChanged(did, iid);
        }
        JSONObject extra = new JSONObject();
        try {
            extra.put("new_user", newUser);
        } catch (Exception ignored) {
        }
        report(true, extra);
    }

    private void report(boolean ok, JSONObject extra) {
        // Each hook is read once from its volatile field, and an unset hook is skipped. The
        // monitor gets status 0 for success and 1 for failure.
        ILogDepend depend = sLogDepend;
        if (depend != null) {
            depend.onDeviceRegisterEvent(mContext, "umeng", "device_register", ok ? "success" : "fail", 0, 0, extra);
        }
        ICustomMonitor m = sCustomMonitor;
        if (m != null) {
            m.monitorStatusRate("device_register", ok ? 0 : 1, extra);
        }
    }

    public String getDeviceId() { return mDeviceId; }
    public String getInstallId() { return mInstallId; }

    /**
     * Served by the parameter provider, not by the ids this class holds.
     */
    public String getOpenUdid() {
        return DeviceRegisterParameterFactory.getProvider(mContext).getOpenUdid();
    }

    public String getClientUDID() {
        return DeviceRegisterParameterFactory.getProvider(mContext).getClientUdid();
    }

    /** Registers again when the stored ids are gone (after clearing). */
    public void tryUpdateDeviceId() {
        // Reads the preference file, not mDeviceId, so it registers again only after the stored
        // device_id has been cleared. Until a new id arrives, the getters return empty strings.
        if (TextUtils.isEmpty(sp().getString("device_id", ""))) {
            mDeviceId = "";
            mInstallId = "";
            updateDeviceInfo();
        }
    }

    /** Sends the register request again (the header may have changed). */
    public void updateDeviceInfo() {
        // The thread checks mPending under this same lock before it waits, so this request is not
        // missed; the notify also cuts a back-off short.
        synchronized (mWake) {
            mPending = true;
            mWake.notifyAll();
        }
    }

    public void saveAppTrack(Context context, String channel) {
        // The channel is persisted and also put into the shared custom header, so later
        // putCustomHeader calls send it.
        sp().edit().putString("app_track", channel).apply();
        synchronized (sCustomHeader) {
            sCustomHeader.putString("app_track", channel);
        }
    }

    /** Waits up to 1.5 s for a device id. */
    public static void tryWaitDeviceInit(Context context) {
        if (context == null) {
            return;
        }
        // Returns at once when a device_id is stored; otherwise it blocks the caller for up to 1.5
        // s or until onRegistered notifies. onRegistered writes the preference before it takes
        // this lock, so a registration that finishes between the check and the wait is still seen.
        // An interrupt only ends the wait.
        synchronized (sWaitLock) {
            if (!TextUtils.isEmpty(context.getSharedPreferences(AppLogConstants.getSPName(), Context.MODE_PRIVATE)
                    .getString("device_id", ""))) {
                return;
            }
            try {
                sWaitLock.wait(1500);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
