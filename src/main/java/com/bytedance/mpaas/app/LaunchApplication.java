/*
 * Application entry that detects whether it runs in the main process, and only there schedules
 * startup tasks and the update plugin; other processes just run the parent callbacks.
 * attachBaseContext stores the process name, base context, application and main-process flag that
 * onCreate and the static getters read. Each lifecycle method is bracketed by AppAgent trace start
 * and end calls.
 */
package com.bytedance.mpaas.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.android.update.BDUpdateConfig;
import com.bytedance.android.update.BDUpdatePlugin;
import com.bytedance.apm.agent.v2.instrumentation.AppAgent;
import com.bytedance.lego.init.InitScheduler;
import com.bytedance.lego.init.config.TaskConfig;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.lego.init.monitor.InitMonitor;
import com.draberen.mall.common.MallApplication;

import java.util.List;

public class LaunchApplication extends MallApplication {

    private final static String TAG = "LaunchApplication";

    public static boolean sIsMainProcess;

    private static Context sBaseContext;


    public LaunchApplication() {
        AppAgent.onTrace("<init>", true);
        AppAgent.onTrace("<init>", false);
    }

    public static Context getContext() {
        return sBaseContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        AppAgent.onTrace("attachBaseContext", true);
        InitMonitor.INSTANCE.onAttachBase();
        // A null or empty process name never equals the package name, so a failed lookup classes
        // this process as non-main.
        sProcessName = getProcessName(base);
        sBaseContext = base;
        sApplication = this;
        sIsMainProcess = base.getPackageName().equals(sProcessName);
        if (sIsMainProcess) {
            // sIsMainProcess is assigned above because isMailProcess() feeds this task config. The
            // scheduler is configured before super.attachBaseContext, with a timeout of 5 * 1000 =
            // 5000.
            InitScheduler.config(new TaskConfig.Builder(base, isMailProcess(), sProcessName)
                    .isDebug(com.bytedance.mpaas.app.BuildConfig.DEBUG).setTimeOut(5 * 1000).build());

            super.attachBaseContext(base);

            MPLaunch.INSTANCE.onPeriod(InitPeriod.APP_ATTACHBASE2SUPER);
            MPLaunch.INSTANCE.onPeriod(InitPeriod.APP_SUPER2ATTACHBASEEND);
        } else {
            super.attachBaseContext(base);
        }

        AppAgent.onTrace("attachBaseContext", false);
    }

    public String getProcessName(Context context) {
        // SDK levels above 27 take the name from MallApplication. Older ones scan running
        // processes for this pid, returning null if the list is unavailable and an empty string if
        // no entry matches.
        if (Build.VERSION.SDK_INT > 27) {
            return MallApplication.getProcessName();
        }

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = mActivityManager.getRunningAppProcesses();

        if (runningApps == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo info : runningApps) {
            if (info.pid == pid) {
                return info.processName;
            }
        }

        return "";
    }

    @Override
    public boolean isMailProcess() {
        return sIsMainProcess;
    }

    @Override
    public void onCreate() {
        AppAgent.onTrace("onCreate", true);
        if (sIsMainProcess) {
            MPLaunch.INSTANCE.onPeriod(InitPeriod.APP_ONCREATE2SUPER);
            super.onCreate();
            MPLaunch.INSTANCE.onPeriod(InitPeriod.APP_SUPER2ONCREATEEND);
            // The update plugin is set up only in the main process, after the parent onCreate and
            // the period markers.
            initBDUpdate();
        } else {
            super.onCreate();
        }
        AppAgent.onTrace("onCreate", false);
    }

    private void initBDUpdate() {
        Log.d("bd_update", "initBDUpdate");
        BDUpdateConfig updateConfig = new BDUpdateConfig();
        updateConfig.setFileProviderAuthority("com.draberen.smartisanstore.fileprovider")
                .setNotificationDrawable(com.bytedance.mpaas.launch.R.drawable.smartisan_store_icon)
                .setNotificationTitle("正在下载最新版本");
        BDUpdatePlugin.init(updateConfig);
    }
}
