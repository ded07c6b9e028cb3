/*
 * Startup task for the APP_SUPER2ONCREATEEND period that initializes ALog with the launch
 * application and then TLog. TLog receives the current process name and whether this is the main
 * process.
 */
package com.ss.android.init.tasks;

import com.bytedance.article.common.monitor.TLogInitHelper;
import com.bytedance.lego.init.annotation.InitTask;
import com.bytedance.lego.init.model.IInitTask;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.lego.init.util.ProcessUtil;
import com.bytedance.mpaas.alog.ALogServiceImpl;
import com.bytedance.mpaas.app.LaunchApplication;
import com.bytedance.mpaas.log.ByteLog;

@InitTask(id = "AlogInitTask",
        desc = "Alog初始化",
        moduleName = "alog",
        earliestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
        latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND)
public class ALogInitTask extends IInitTask {
    @Override
    public void run() {
        // Start and end markers under the mPaaSInit tag show when this task runs during startup.
        ByteLog.d("mPaaSInit", "ALogInitTask start");
        // Reads the static application held by LaunchApplication, so that field has to be assigned
        // before this period.
        ALogServiceImpl.getInstance().init(LaunchApplication.sApplication);
        // TLog goes on top of ALog, so it starts right after ALog is up.
        TLogInitHelper.init(LaunchApplication.sApplication,
                ProcessUtil.INSTANCE.getCurrentProcessName(LaunchApplication.sApplication),
                ProcessUtil.INSTANCE.isMainProcess(LaunchApplication.sApplication));
        ByteLog.d("mPaaSInit", "ALogInitTask end");
    }
}
