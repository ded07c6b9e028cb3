package com.ss.android.init.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bytedance.applog.AppLog;
import com.bytedance.apm.Apm;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.lego.init.InitScheduler;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.mpaas.alog.ALogServiceImpl;
import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.mpaas.keva.KevaSharedPreferences;
import com.bytedance.mpaas.utils.PrivacyUtils;
import com.bytedance.news.common.service.manager.ServiceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.AnalyticsRoutes;
import stub.server.StubServer;

/** After consent, the init tasks start analytics, TTNet, ALog, APM, Npth and push as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class InitTasksTest {

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // 60 s at least
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    static String alogText() throws Exception {
        ALogServiceImpl.getInstance().flushAlogDataToFile();
        StringBuilder sb = new StringBuilder();
        for (String f : ALogServiceImpl.getInstance().getALogFiles(0, System.currentTimeMillis() + 5000)) {
            sb.append(new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static AnalyticsRoutes.Received lastFromDevice(String path, String key, String did) {
        AnalyticsRoutes.Received found = null;
        for (AnalyticsRoutes.Received r : AnalyticsRoutes.received(path)) {
            JSONObject b = r.json();
            JSONObject h = b == null ? null : b.optJSONObject("header");
            if (did.equals(h != null ? h.optString(key) : b != null ? b.optString(key) : null)) {
                found = r;
            }
        }
        return found;
    }

    @Test
    public void consentRunsTheTasksAndEachReachesItsServer() throws Exception {
        StubServer.start();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Context app = RuntimeEnvironment.getApplication();
        PrivacyUtils.setUserAgreed(true);
        if (ServiceManager.getService(IBdtrackerService.class) == null) {
            // the consent listener was used by an earlier start in this JVM: run the periods as MPLaunch replays them
            InitScheduler.initTasks();
            for (InitPeriod p : new InitPeriod[]{InitPeriod.APP_ATTACHBASE2SUPER, InitPeriod.APP_SUPER2ATTACHBASEEND,
                    InitPeriod.APP_ONCREATE2SUPER, InitPeriod.APP_SUPER2ONCREATEEND}) {
                InitScheduler.onPeriodStart(p);
                InitScheduler.onPeriodEnd(p);
            }
        }
        waitFor("tracker service", () -> ServiceManager.getService(IBdtrackerService.class) != null);
        IBdtrackerService tracker = ServiceManager.getService(IBdtrackerService.class);
        waitFor("device id", () -> !tracker.getDeviceId().isEmpty());
        String did = tracker.getDeviceId();
        assertEquals(AppLog.getDid(), did);

        // ALog: the tasks' own log lines are in the log files; TLog starts on top of it (a release
        // build logs from INFO on, so the task's later debug lines are left out)
        String log = alogText();
        assertTrue(log, log.contains("ALogInitTask start") && log.contains("TLogInitHelper: [initInternal]"));

        // TTNet: the server config fetched through TTNetDependent is kept in its Keva store
        waitFor("ttnet config", () -> new KevaSharedPreferences(app, "tt_net_sp", 1).getString("ttnet_config", null) != null);
        assertTrue(new KevaSharedPreferences(app, "tt_net_sp", 1).getString("ttnet_config", "").contains("chromium_open"));

        // APM: started with the device id; its records reach the monitor collector
        waitFor("apm", () -> Apm.getInstance().isStarted());
        assertEquals(did, Apm.getInstance().getStartConfig().deviceId);
        MonitorUtils.monitorCommonLog("init_test", new JSONObject().put("k", 1));
        waitFor("monitor batch", MonitorUtils::flush);
        assertNotNull(lastFromDevice("/monitor/collect/", "device_id", did));

        // Npth: a crash is recorded with the app's params, logged by the task's callback, and uploaded
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("init-test crash"));
        AnalyticsRoutes.Received crash = lastFromDevice("/monitor/collect/c/exception", "device_id", did);
        assertNotNull(crash);
        assertTrue(crash.json().getString("data").contains("init-test crash"));
        assertEquals("1903", crash.json().getJSONObject("header").getString("aid"));
        assertTrue(alogText().contains("crash :java.lang.IllegalStateException: init-test crash"));

        // push: started once the three ids exist (MallApplication.startTTPush retries)
        waitFor("push start", () -> !AnalyticsRoutes.received("/cloudpush/").isEmpty()
                && lastFromDevice("/cloudpush/", "device_id", did) != null);
        assertEquals(AppLog.getIid(), lastFromDevice("/cloudpush/", "device_id", did).json().getString("install_id"));
    }
}
