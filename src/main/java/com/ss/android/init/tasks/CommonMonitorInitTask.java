/*
 * Startup task for the APP_SUPER2ONCREATEEND period that sets up the APM monitor with the launch
 * application and then starts it. Start and end are logged under the mPaaSInit tag.
 */
package com.ss.android.init.tasks;

import com.bytedance.commonmonitoradapter.CommonMonitorInit;
import com.bytedance.lego.init.annotation.InitTask;
import com.bytedance.lego.init.model.IInitTask;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.mpaas.app.LaunchApplication;
import com.bytedance.mpaas.log.ByteLog;

@InitTask(id = "CommonMonitorInitTask",
        desc = "commonmonitor初始化",
        moduleName = "apm",
        earliestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
        latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND)
public class CommonMonitorInitTask extends IInitTask {

    @Override
    public void run() {
        ByteLog.d("mPaaSInit", "CommonMonitorInitTask start");
        CommonMonitorInit.getInstance().initApm(LaunchApplication.sApplication);
        // Called only after initApm has run on the same instance.
        CommonMonitorInit.getInstance().startApm();
        ByteLog.d("mPaaSInit", "CommonMonitorInitTask end");
    }
}
