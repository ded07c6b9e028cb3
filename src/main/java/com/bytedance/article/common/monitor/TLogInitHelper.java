/*
 * Configures TLog once per process: it picks debug mode and a default log level from the app's
 * debuggable flag, the distribution channel and an external debug flag file, and it restores a
 * force-close switch saved in per-process SharedPreferences. It then applies the remote LogConfig
 * and the log-check config, so their values override these defaults. setForceClose writes the
 * switch back to the same preferences, so the next launch starts with the last remote value before
 * settings load.
 */
package com.bytedance.article.common.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.services.app.common.context.api.AppCommonContext;
import com.bytedance.tlog.config.ILogSetting;
import com.bytedance.tlog.config.LogConfig;
import com.bytedance.tlog.interceptor.LogChecker;
import com.ss.android.agilelogger.ALog;

import java.io.File;

public class TLogInitHelper {

    private static final String TAG = "TLog:TLogInitHelper";

    private static final String FORCE_CLOSE = "force_close";
    private static final String TLOG_META_SETTING = "tlog_meta_setting_";

    /**
     * Guards init so that later calls only log a warning; init is synchronized, so two threads
     * cannot both run the setup.
     */
    private static boolean sInitSuccess = false;
    public static boolean sIsDebugMode = false;
    public static boolean sIsLocalTest = false;

    private static String processName;
    private static SharedPreferences sSp;

    /**
     * If ALog is not initialized, this logs an error and carries on. sIsDebugMode and sIsLocalTest
     * are recomputed on every call, repeat calls included.
     */
    public synchronized static void init(Context context, String processName, boolean isMainProcess) {
        if (!ALog.isInitSuccess()) {
            TLog.e(TAG, "[init] TLog应该在Alog初始化完成之后再初始化！");
        }
        sIsDebugMode = isApkDebug(context);
        sIsLocalTest = isTestChannel();
        if (!sInitSuccess) {
            // processName has to be set before initInternal, because it names the preferences
            // file.
            TLogInitHelper.processName = processName;
            initInternal(context);
            updateSettingInternal(SettingsManager.obtain(ILogSetting.class).getLogConfig());
            LogChecker.init(SettingsManager.obtain(ILogSetting.class).getLogCheckConfig());
            sInitSuccess = true;
        } else {
            TLog.w(TAG, "[init] TLog has init success already ! process= " + processName + " , isMainProcess=" + isMainProcess);
        }
    }

    private static void updateSettingInternal(LogConfig config) {
        if (config != null) {
            TLog.i(TAG, "[updateSettingInternal] " + config);
            // A null value means the settings leave the switch alone, so the value restored from
            // preferences stays.
            if (config.forceCloseLog != null) {
                setForceClose(config.forceCloseLog);
            }
            // A level of -1 keeps the level that initInternal chose.
            if (config.logLevel != -1) {
                TLog.changeLevel(config.logLevel);
            }
            if (config.logTagBlackListSet != null && !config.logTagBlackListSet.isEmpty()) {
                TLog.setBlackTagSet(config.logTagBlackListSet);
            }
        }
    }

    private static void setForceClose(boolean forceClose) {
        try {
            TLog.i(TAG, "[setForceClose] TLog Force close : " + forceClose);
            TLog.setForceClose(forceClose);
            // sSp stays null until initInternal runs. In that case the switch applies only to this
            // run and is not saved.
            if (sSp != null) {
                sSp.edit().putBoolean(FORCE_CLOSE, forceClose).apply();
            }
        } catch (Exception e) {
            TLog.e(TAG, "[setForceClose] error when set to:" + forceClose);
        }
    }

    private static void initInternal(Context context) {
        boolean debugChannel = isTestChannel();
        boolean debugVersion = isApkDebug(context);
        boolean ttDebugFlag = getTtDebugFlag(context);
        // The flag file turns debug mode on even in non-debuggable builds. Without it, debuggable
        // builds turn it on only for test channels.
        if (ttDebugFlag) {
            TLog.setDebugMode(true);
        } else {
            if (!debugVersion) {
                TLog.setDebugMode(false);
            } else {
                //debug版本下仅测试渠道开启调试模式
                TLog.setDebugMode(debugChannel);
            }
        }

        sSp = context.getSharedPreferences(TLOG_META_SETTING + processName, Context.MODE_PRIVATE);
        boolean forceClose = false;
        if (sSp != null) {
            forceClose = sSp.getBoolean(FORCE_CLOSE, false);
        }
        TLog.i(TAG, "[initInternal] TLog init by default value. sDebugChannel= " + debugChannel + " , debugVersion= " + debugVersion + " , ttDebugFlag= " + ttDebugFlag + " , sp forceClose= " + forceClose);
        //sp从上次全局设置中取出，缺省为false
        TLog.setForceClose(forceClose);

        // The level follows a table: non-debuggable with no flag gives INFO; debuggable on a
        // non-test channel with no flag gives DEBUG; anything else gives VERBOSE. For example, a
        // debuggable build on a normal channel with no flag file gets DEBUG.
        if (!(debugVersion || ttDebugFlag)) {
            //用户版本 线上版本 info以上
            TLog.changeLevel(Log.INFO);
        } else if (!(debugChannel || ttDebugFlag)) {
            //debug 线上版本 debug以上
            TLog.changeLevel(Log.DEBUG);
        } else {
            //debug 测试版本 verbose以上
            TLog.changeLevel(Log.VERBOSE);
        }

    }


    private static boolean getTtDebugFlag(Context context) {
        try {
            String packageName = context.getPackageName();
            // Looks for debug.flag in the app's cache directory on external storage. Any exception
            // counts as the file being absent.
            String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/cache/";
            File file = new File(cacheDir + "debug.flag");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isTestChannel() {
        try {
            String channel = ServiceManager.getService(AppCommonContext.class).getChannel();
            // Only the channels "local_test" and "local_dev" count as test channels. If the lookup
            // throws, the error is logged and the result is false.
            return "local_test".equals(channel) || "local_dev".equals(channel);
        } catch (Exception e) {
            TLog.e(TAG, "[isTestChannel] getChannel error.", e);
        }
        return false;
    }

    private static boolean isApkDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
