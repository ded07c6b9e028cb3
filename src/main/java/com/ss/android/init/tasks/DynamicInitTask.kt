/*
 * Sets up the Flutter dynamic artifact module in the APP_ONCREATE2SUPER period, and lists
 * VesselInitTask in dependon. It first initializes the Downloader with the application, then
 * Dynamicart with a DynamicartAdapterImpl. Last, it registers a state listener that only logs each
 * DynamicartState it receives.
 */
package com.ss.android.init.tasks

import com.bytedance.flutter.dynamicart.Dynamicart
import com.bytedance.flutter.dynamicart.state.DynamicartState
import com.bytedance.flutter.dynamicart.state.DynamicartStateListener
import com.bytedance.flutter.dynamicart.state.DynamicartStateManager
import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.app.LaunchApplication
import com.draberen.mall.dynamic.DynamicartAdapterImpl
import com.ss.android.agilelogger.ALog
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder

@InitTask(
    id = "DynamicInitTask",
    dependon = ["VesselInitTask"],
    desc = "Flutter动态化",
    moduleName = "dynamic",
    earliestPeriod = InitPeriod.APP_ONCREATE2SUPER,
    latestPeriod = InitPeriod.APP_ONCREATE2SUPER
)
class DynamicInitTask : IInitTask() {
    private val TAG = "DynamicInitTask"
    override fun run() {
        ALog.d(TAG, "init dynamic module start")
        //初始化Downloader
        Downloader.init(DownloaderBuilder(LaunchApplication.sApplication))
        //dynamicart初始化
        Dynamicart.init(DynamicartAdapterImpl())
        ALog.d(TAG, "init dynamic finishddd")
        //注册动态化Artifact状态监听器
        DynamicartStateManager.getInstance().addStateListener(object: DynamicartStateListener {
            override fun onStateChanged(state: DynamicartState?) {
                ALog.d(TAG, "addStateListener DynamicartState: $state")
            }
        })
    }
}
