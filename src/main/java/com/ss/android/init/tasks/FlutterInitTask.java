/*
 * Startup task that begins Flutter initialization on the main thread at the APP_SUPER2ONCREATEEND
 * period, with execute priority 1.
 */
package com.ss.android.init.tasks;

import com.bytedance.lego.init.annotation.InitTask;
import com.bytedance.lego.init.model.IInitTask;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.mpaas.app.LaunchApplication;
import com.bytedance.mpaas.log.ByteLog;

import io.flutter.view.FlutterMain;

@InitTask(id = "FlutterInitTask",
        desc = "npth初始化",
        moduleName = "flutter",
        mustRunInMainThread = true,
        earliestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
        latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
        getExecutePriority = 1
)
public class FlutterInitTask extends IInitTask {
    /**
     * The log tag and message use the name BusinessInitTask rather than this class's name, so
     * entries appear under that tag.
     */
    private static final String TAG = "BusinessInitTask";

    @Override
    public void run() {
        ByteLog.i(TAG, "BusinessInitTask");

        FlutterMain.startInitialization(LaunchApplication.sApplication);
    }
}
