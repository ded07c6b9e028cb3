/*
 * Checks TLog's path into ALog files and the settings that shape it. restartALogAfter resets ALog
 * and wires LogCacheIntercaptor both as a TLog interceptor and as ALog's cache callback. It runs
 * the given code before init and starts ALog in a new folder, so lines logged before init are
 * cached and then written to the file. The second test feeds server settings through
 * SettingsManager before TLogInitHelper.init and checks level and tag filtering and the log
 * checker's counts. The third checks that MonitorGlobalSetting's hook fires when settings are
 * already held.
 */
package com.bytedance.article.common.monitor;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.frameworks.runtime.decouplingframework.ServiceManager;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.tlog.interceptor.ILogCheckCallback;
import com.bytedance.tlog.interceptor.LogCacheIntercaptor;
import com.bytedance.tlog.interceptor.LogChecker;
import com.ss.android.IGlobalSettingService;
import com.ss.android.agilelogger.ALog;
import com.ss.android.agilelogger.ALogConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.Triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TLog through its interceptors into the ALog file, TLogInitHelper's settings, the log checker and the monitor settings hook. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TLogTest {

    /** Starts ALog afresh in its own folder, with TLog's log cache wired as TLog's static init wires it. */
    private static File restartALogAfter(Runnable beforeInit) {
        ALog.forceLogSharding();
        // Clearing the static config lets the init below take effect even after an earlier one.
        ALog.sConfig = null;
        // The interceptor caches TLog lines while ALog is not started; as ALog's cache callback it
        // hands them to the file after init.
        TLog.addLogInterceptor(LogCacheIntercaptor.INSTANCE);
        ALog.setILogCacheCallback(LogCacheIntercaptor.INSTANCE);
        // Lines logged here come before ALog.init, so they go to the cache.
        beforeInit.run();
        Application app = RuntimeEnvironment.getApplication();
        // A nanoTime suffix gives each restart a folder of its own, so files from an earlier run
        // are not read.
        File dir = new File(app.getFilesDir(), "alog-" + System.nanoTime());
        ALog.init(new ALogConfig.Builder(app).setLogDirPath(dir.getPath()).build());
        return dir;
    }

    /**
     * Flushes, then joins the text of every file in the folder in listing order.
     */
    private static String read(File dir) throws Exception {
        ALog.flush();
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles()) {
            sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Test
    public void linesBeforeAndAfterALogStartsLandInItsFile() throws Exception {
        File dir = restartALogAfter(() -> {
            TLog.i("Early", "cached before init");
            TLog.e("Early", "failed early", new IllegalStateException("boom"));
        });
        TLog.w("Late", "written after init");
        String text = read(dir);
        assertTrue(text, text.contains("I/Early: cached before init"));
        assertTrue(text, text.contains("E/Early: failed early") && text.contains("IllegalStateException: boom"));
        assertTrue(text, text.contains("W/Late: written after init"));
        // the cache was handed over once: later lines no longer go to it
        assertTrue(LogCacheIntercaptor.INSTANCE.getCachedLog().isEmpty());
        // Cached lines are written before the line logged after init.
        assertTrue(text.indexOf("cached before init") < text.indexOf("written after init"));
    }

    @Test
    public void initAppliesServerSettingsAndTheCheckerReportsAboveItsThresholds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app debuggable, which TLogInitHelper must report through sIsDebugMode.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        File dir = restartALogAfter(() -> { });
        SettingsManager.init(app);
        // With alog_log_level 4 the debug line below is dropped, the tag Noisy is black-listed,
        // and the checker is on with an interval time of -1 and a count threshold of 350.
        SettingsManager.updateSettings(new SettingsData(new JSONObject()
                .put("tt_detail_optimize_monitor_config", "{\"alog_log_level\":4,\"log_tag_black_list\":[\"Noisy\"]}")
                .put("tt_tlog_log_check_switch_config", "{\"tlog_log_check_switch\":true,\"tlog_log_check_stacktrace_switch\":false,"
                        + "\"tlog_log_check_report_interval_time\":-1,\"tlog_log_check_report_interval_log_count\":350}"),
                "t1"));

        // Runs after updateSettings, so the stored settings are there to apply.
        TLogInitHelper.init(app, app.getPackageName(), true);
        assertTrue(TLogInitHelper.sIsDebugMode);
        assertTrue(LogChecker.getCheckSwitch());

        TLog.d("Quiet", "below the server level");
        TLog.i("Noisy", "black-listed tag");
        int queued = MonitorUtils.batch().size();
        // These 351 lines plus the black-listed one make 352 checked calls; the dropped debug line
        // is not among them.
        for (int i = 0; i < 351; i++) {
            TLog.e("Hot", "x");
        }
        String text = read(dir);
        assertFalse(text.contains("below the server level"));
        assertFalse(text.contains("black-listed tag"));
        // the 352nd checked call (the black-listed line counts too) passes the count threshold (350):
        // statistics are written and sent
        assertTrue(text, text.contains("高频Log调用（调用语句，调用次数，msg平均长度）: [([4]Noisy, 1, 16), ([6]Hot, 351, 1)]"));
        assertTrue(text, text.contains("日志总数：352条"));
        // hf statements (352 >= 300), key-level tags (>= 40), large statements (always), peak speed (>= 100/s)
        assertTrue(MonitorUtils.batch().size() - queued >= 3);

        // a report asked for with nothing counted since the last one: empty statistics, no failure
        final AtomicInteger total = new AtomicInteger(-1);
        // Asked right after the report above, so nothing has been counted since. The second value
        // of the average-speed pair is the total, and it must come back as 0.
        // shouldNotifyLogStatResult returns false.
        LogChecker.getLogCheckResult(new ILogCheckCallback() {
            public boolean shouldNotifyLogStatResult() { return false; }
            public void beforeNotify() { }
            public void afterNotify() { }
            public void onGetCurrentLogSpeed(Pair<Float, Integer> avg, int cur, int peak, List<Triple<String, Integer, Integer>> r) {
                total.set(avg.getSecond());
            }
            public void onGetLogLevelStatResult(Map<Integer, Integer> r) { }
            public void onGetKeyLevelHfLogTag(List<Triple<String, Integer, Integer>> r) { }
            public void onGetHfLogTag(List<Triple<String, Integer, Integer>> r) { }
            public void onGetHfLogStmt(List<Triple<String, Integer, Integer>> r) { }
            public void onGetLargeSizeLogStmt(List<Triple<String, Integer, Integer>> r) { }
        });
        assertEquals(0, total.get());
    }

    @Test
    public void monitorSettingsHeldBeforeTheHookStillFireIt() throws Exception {
        final JSONObject settings = new JSONObject().put("monitor_switch", true);
        // The global settings service answers with the same JSONObject that is later passed to
        // onGetAppData.
        ServiceManager.registerService(IGlobalSettingService.class, () -> settings);
        MonitorGlobalSetting setting = MonitorGlobalSetting.getIns();
        AtomicInteger fired = new AtomicInteger();
        // The hook is set only after MonitorGlobalSetting exists and the service already holds
        // settings.
        setting.setUpdateMonitorConfigHook(fired::incrementAndGet);
        // Delivering the settings must call the hook exactly once.
        setting.onGetAppData(settings);
        assertEquals(1, fired.get());
    }
}
