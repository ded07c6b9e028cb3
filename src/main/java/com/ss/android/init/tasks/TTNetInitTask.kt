/*
 * Runs TTNetInit().tryInit() in the APP_SUPER2ONCREATEEND period, with priority 1, and it may run
 * off the main thread. It names BdtrackerInitTask in dependon.
 */
package com.ss.android.init.tasks

import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.log.ByteLog
import com.bytedance.mpaas.ttnet.TTNetInit

@InitTask(id = "TTNetInitTask",
    desc = "ttnet初始化",
    moduleName = "ttnet",
    earliestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
    latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
    dependon = ["BdtrackerInitTask"],
    mustRunInMainThread = false,
    getExecutePriority = 1)
class TTNetInitTask : IInitTask() {

    override fun run() {
        ByteLog.d("mPaaSInit", "TTNetInitTask", "start init")
        TTNetInit().tryInit()
        ByteLog.d("mPaaSInit", "TTNetInitTask", "end init")
    }
}
