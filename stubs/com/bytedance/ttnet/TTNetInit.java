/*
 * Stand-in for TTNet's start: keeps the app's dependency and hooks, then fetches the server config
 * in the background and tells the app when the cold start is done.
 */
package com.bytedance.ttnet;

import android.app.Application;
import android.content.Context;

import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.ttnet.config.AppConfig;
import com.ss.android.common.app.AbsApplication;

public class TTNetInit {

    /** Told when the start (config fetch) has finished. */
    public interface ColdStartListener {
        void onColdStartFinish(boolean configFetched);
    }

    private static volatile ITTNetDepend sDepend;
    private static volatile boolean sInited;

    public static void setTTNetDepend(ITTNetDepend depend) {
        sDepend = depend;
    }

    public static ITTNetDepend getTTNetDepend() {
        return sDepend;
    }

    public static boolean isInited() {
        return sInited;
    }

    public static void tryInitTTNet(Context context, Application application,
                                    NetworkParams.ApiProcessHook apiHook,
                                    NetworkParams.MonitorProcessHook monitorHook,
                                    ColdStartListener listener, boolean mainProcess) {
        if (sInited) {
            return;
        }
        sInited = true;
        AbsApplication.setAppContext(application != null ? application : context);
        NetworkParams.setApiProcessHook(apiHook);
        NetworkParams.setMonitorProcessHook(monitorHook);
        if (apiHook != null) {
            apiHook.onTryInit();
        }
        final Context ctx = context;
        Thread t = new Thread(() -> {
            boolean ok = AppConfig.getInstance(ctx).tryRefreshConfig();
            ITTNetDepend d = sDepend;
            if (d != null) {
                d.onColdStartFinish();
            }
            if (listener != null) {
                listener.onColdStartFinish(ok);
            }
        }, "ttnet-init");
        t.start();
    }
}
