/*
 * Starts Npth with an ICommonParams object that supplies app, user and device context on request,
 * then registers a crash callback for all crash types. Patch, plugin and app metadata come from
 * the AppInfoProvider fetched once. User, device and session IDs are looked up from
 * IBdtrackerService on each call, so they reflect that service at call time. The task may run off
 * the main thread, with priority 1.
 */
package com.ss.android.init.tasks

import android.text.TextUtils
import com.bytedance.crash.CrashType
import com.bytedance.crash.ICommonParams
import com.bytedance.crash.ICrashCallback
import com.bytedance.crash.Npth
import com.bytedance.lego.init.annotation.InitTask
import com.bytedance.lego.init.model.IInitTask
import com.bytedance.lego.init.model.InitPeriod
import com.bytedance.mpaas.app.AppInfoProvider
import com.bytedance.mpaas.app.LaunchApplication
import com.bytedance.mpaas.applog.IBdtrackerService
import com.bytedance.mpaas.log.ByteLog
import com.bytedance.news.common.service.manager.ServiceManager

@InitTask(id = "NpthInitTask",
    desc = "npth初始化",
    moduleName = "npth",
    earliestPeriod = InitPeriod.APP_ONCREATE2SUPER,
    latestPeriod = InitPeriod.APP_SUPER2ONCREATEEND,
    mustRunInMainThread = false,
    getExecutePriority = 1)
class NpthInitTask : IInitTask() {

    val TAG = "NpthInitTask"

    override fun run() {
        ByteLog.d(TAG, "begin NpthInitTask")

        // The anonymous ICommonParams below captures this one provider instance, and every
        // callback reads from it.
        val config = ServiceManager.getService(AppInfoProvider::class.java)

        Npth.init(
            LaunchApplication.sApplication,
            object : ICommonParams {
                override fun getPatchInfo(): MutableList<String>? {
                    return config.getPatchInfo()
                }

                override fun getPluginInfo(): MutableMap<String, Int>? {
                    return config.getPluginInfo()
                }

                // Returns 0 when the service is absent, when the ID is null or empty, or when it
                // is not a valid Long. For example, "12345" gives 12345 and "abc" gives 0.
                override fun getUserId(): Long {
                    val idService = ServiceManager.getService(
                        IBdtrackerService::class.java
                    ) ?: return 0
                    val id = idService.getUserId()
                    if (!TextUtils.isEmpty(id)) {
                        try {
                            return id.toLong()
                        } catch (e: NumberFormatException) {
                            return 0
                        }
                    }
                    return 0
                }

                // Returns null when no IBdtrackerService is registered; otherwise it returns
                // whatever that service reports. getSessionId below follows the same pattern.
                override fun getDeviceId(): String? {
                    val didService = ServiceManager.getService(
                        IBdtrackerService::class.java
                    ) ?: return null
                    return didService.getDeviceId()
                }

                override fun getCommonParams(): MutableMap<String, Any> {
                    val configured: MutableMap<String, Any> =
                        config.getNpthCommonParam() ?: HashMap()
                    // The configured map is copied into a new LinkedHashMap, so the provider's map
                    // is left unchanged. The fixed keys below then overwrite any entries with the
                    // same name; for example, a configured "channel" is replaced by
                    // config.getChannel().
                    val params: MutableMap<String, Any> = LinkedHashMap()
                    params.putAll(configured)

                    params.put("aid", config.getAid())
                    params.put("channel", config.getChannel())
                    params.put("release_build", config.getBuildVersion())
                    params.put("app_version", config.getVersionName())
                    params.put("version_code", config.getVersionCode())
                    params.put("update_version_code", config.getUpdateVersionCode())
                    return params
                }

                override fun getSessionId(): String? {
                    val didService = ServiceManager.getService(
                        IBdtrackerService::class.java
                    ) ?: return null
                    return didService.getSessionId()
                }
            },
            true, true, true
        )

        // Logs only the stack text, at error level, for every CrashType. The Thread argument is
        // unused.
        Npth.registerCrashCallback(object : ICrashCallback {
            override fun onCrash(
                crashType: CrashType,
                stack: String?,
                throwable: Thread?
            ) {
                ByteLog.e(TAG, "crash :" + stack)
            }
        }, CrashType.ALL)
        ByteLog.d(TAG, "end NpthInitTask")
    }


}
