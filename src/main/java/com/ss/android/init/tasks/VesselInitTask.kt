/*
 * Initializes the Flutter vessel components in the APP_ONCREATE2SUPER period, and names
 * BdtrackerInitTask in dependon. It reads the app's version from PackageManager, falling back to
 * "1.0" and 1, and takes the server device ID from TeaAgent. It puts these, together with a fixed
 * app ID, app name and channel, into a string map for VesselManager.init, and then calls
 * VesselServiceImpl.init.
 */
package com.ss.android.init.tasks

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.bytedance.flutter.vessel.VesselManager
import com.bytedance.flutter.vessel.VesselServiceImpl
import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.app.LaunchApplication
import com.bytedance.mpaas.log.ByteLog
import com.draberen.mall.common.MallApplication
import com.ss.android.common.applog.TeaAgent

@InitTask(id = "VesselInitTask",
    dependon = ["BdtrackerInitTask"],
    desc = "vessel组件",
    moduleName = "vessel",
    earliestPeriod = InitPeriod.APP_ONCREATE2SUPER,
    latestPeriod = InitPeriod.APP_ONCREATE2SUPER)
class VesselInitTask : IInitTask() {
    private val TAG = "VesselInitTask"
    override fun run() {
        ByteLog.i(TAG, "init VesselInitTask isMainProcess:${LaunchApplication.getApplication().isMailProcess()}")

        var versionName = "1.0"
        var versionCode = 1
        // Looks up the app's own package. On NameNotFoundException, packageInfo becomes null and
        // both defaults above stay in place.
        val packageInfo: PackageInfo? = try {
            MallApplication.getApplication().packageManager.getPackageInfo(
                MallApplication.getApplication().packageName, 0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        if (packageInfo != null) {
            // versionName on PackageInfo can be null, which is why there is a second fallback to
            // "1.0".
            versionName = packageInfo.versionName ?: "1.0"
            versionCode = packageInfo.versionCode
        }

        val deviceId = TeaAgent.getServerDeviceId()
        ByteLog.i(TAG,"init VesselInitTask did: $deviceId versionName $versionName versionCode $versionCode")



        // Every value must be a String, so the numeric app ID and the version code are converted
        // with toString.
        val configs : MutableMap<String, String> = HashMap()
        //初始化vessel
        configs["appId"] = 1903.toString()
        configs["appName"] = "mallstone"
        configs["appVersion"] = versionName
        configs["channel"] = "offical"
        configs["deviceId"] = deviceId
        configs["updateVersionCode"] = versionCode.toString()
        VesselManager.getInstance().init(LaunchApplication.sApplication, configs)


        VesselServiceImpl.init(LaunchApplication.sApplication)
    }
}
