/*
 * Initializes BdTrackerLoader with the application object in the APP_ONCREATE2SUPER period.
 * TTNetInitTask and VesselInitTask both name "BdtrackerInitTask" in their dependon lists.
 */
package com.ss.android.init.tasks

import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.app.LaunchApplication
import com.bytedance.mpaas.bdtracker.BdTrackerLoader
import com.bytedance.mpaas.log.ByteLog

@InitTask(
    id = "BdtrackerInitTask",
    desc = "bdtracker初始化",
    moduleName = "applog",
    earliestPeriod = InitPeriod.APP_ONCREATE2SUPER,
    latestPeriod = InitPeriod.APP_ONCREATE2SUPER
)
class BdtrackerInitTask : IInitTask() {
    override fun run() {
        ByteLog.d("mPaaSInit", "ApplogInitTask start")
        BdTrackerLoader().init(LaunchApplication.sApplication)
        ByteLog.d("mPaaSInit", "ApplogInitTask end")
    }
}
