/*
 * Builds the push SDK Configuration once and hands it to BDPush. The configuration can be prepared
 * early on a background thread by preInitConfiguration or on demand by initPushSDKOnApplication.
 * Both check sConfiguration while holding this object's monitor, the same lock that @Synchronized
 * init takes, so it is built once. Push clicks are routed to FlutterPageRedirectPlugin, and push
 * SDK events are relayed to AppLog.
 */
package com.draberen.mall.common.push

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log

import com.bytedance.applog.AppLog
import com.bytedance.article.common.network.SSNetworkClient
import com.bytedance.common.utility.NetworkClient
import com.bytedance.common.utility.StringUtils
import com.bytedance.common.utility.android.ManifestData
import com.bytedance.push.AppInfo
import com.bytedance.push.BDPush
import com.bytedance.push.Configuration
import com.bytedance.push.PushBody
import com.bytedance.push.interfaze.IEventSender
import com.bytedance.push.interfaze.OnPushClickListener
import com.draberen.mall.common.BuildConfig
import com.draberen.mall.common.MallApplication
import com.draberen.mall.common.plugins.FlutterPageRedirectPlugin

import org.json.JSONObject

class PushInitializer {
    companion object {
        /**
         * One process-wide instance, created on first access under a lock.
         */
        val instance: PushInitializer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PushInitializer()
        }
    }

    val TAG = "PushInitializer"

    fun preInitConfiguration() {
        // Runs the build off the calling thread, on a thread named with TAG.
        Thread({
            synchronized(this@PushInitializer) {
                if (sConfiguration == null) {
                    init()
                }
            }
        }, TAG).start()
    }

    var sConfiguration: Configuration? = null

    var sAppInfo: AppInfo? = null

    @Synchronized
    fun init() {
        var startTime = System.currentTimeMillis()
        // App info is built once and reused if init runs again. The default network client and the
        // configuration are reset on every call.
        if (sAppInfo == null) {
            sAppInfo = buildAppInfo()
        }
        NetworkClient.setDefault(SSNetworkClient())
        sConfiguration = Configuration.Builder(MallApplication.getApplication() as Application, sAppInfo)
            .withDebug(BuildConfig.DEBUG)
            .isI18n(false)
            .withProcess(MallApplication.getApplication().sProcessName)
            .withPushClickListener(object : OnPushClickListener {
                override fun onClickPush(context: Context, pushType: Int, pushBody: PushBody?): Void? {
                    Log.d(TAG, "handlePush withPushClickListener pushType: $pushType body: " + pushBody);
                    // A body without open_url, or a null body, passes null to handlePush.
                    FlutterPageRedirectPlugin.getInstance().handlePush(pushBody?.open_url)
                    return null
                }
            })
            .withPushEventCallback(object : IEventSender {
                override fun onEventV3(event: String, value: JSONObject?) {
                    Log.d(TAG, "onEventV3")
                    AppLog.onEventV3(event, value);
                }

                override fun onEvent(context: Context?, category: String, tag: String, label: String,
                                     value: Long, extValue: Long, paramsJson: JSONObject?) {
                    Log.d(TAG, "onEvent")
                    AppLog.onEvent(category, tag, label, value, extValue, paramsJson);
                }
            })
            .build()
        Log.d(TAG, "initTTPush:init configuration:" + (System.currentTimeMillis() - startTime))
    }

    fun initPushSDKOnApplication() {
        var startTime = System.currentTimeMillis()
        // Waits for a background build that is still in progress, or builds now if none has run,
        // so the configuration is not built twice.
        val configuration = synchronized(this) {
            if (sConfiguration == null) {
                Log.d(TAG, "initTTPush: configuration is null")
                init()
            }
            sConfiguration
        }
        BDPush.getPushService().initOnApplication(configuration)
        Log.d(TAG, "initTTPush: init SDK:" + (System.currentTimeMillis() - startTime))
    }

    fun registerObserver() {
        // Each call registers a new ApplogCallback.
        AppLog.addDataObserver(ApplogCallback())
    }

    /**
     * Each field prefers manifest metadata and falls back to the installed package's values when
     * the metadata is missing or unusable.
     */
    private fun buildAppInfo(): AppInfo {
        val appInfo = AppInfo()
        // app id at the push service
        appInfo.setAid("0".toInt())
        appInfo.setAppName("mallstone")
        try {
            appInfo.setChannel(
                    ManifestData.getString(
                            MallApplication.getApplication() as Context,
                            "CHANNEL"
                    )
            );
        } catch (ex: Exception) {
            // Any failure reading the CHANNEL metadata falls back to this fixed channel name.
            appInfo.setChannel("offical");
        }
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = MallApplication.getApplication().getPackageManager()
                    .getPackageInfo(MallApplication.getApplication().getPackageName(), 0)
        } catch (ex: PackageManager.NameNotFoundException) {
        }

        var updateVersionCode = 0
        try {
            updateVersionCode = ManifestData.getInt(
                    MallApplication.getApplication() as Context, "UPDATE_VERSION_CODE"
            );
        } catch (ignored: Exception) {
        }

        // A positive UPDATE_VERSION_CODE wins. Otherwise the package versionCode is used, and with
        // neither, nothing is set.
        if (updateVersionCode > 0) {
            appInfo.setUpdateVersionCode(updateVersionCode)
        } else if (packageInfo != null) {
            appInfo.setUpdateVersionCode(packageInfo.versionCode)
        }

        var versionCode = 0
        try {
            versionCode = ManifestData
                    .getInt(MallApplication.getApplication() as Context, "SS_VERSION_CODE")
        } catch (ignored: Exception) {
        }

        // Unlike the update code, a non-positive SS_VERSION_CODE is still stored when packageInfo
        // is null. For example, missing metadata and no package give setVersionCode(0).
        if (packageInfo != null && versionCode <= 0) {
            appInfo.setVersionCode(packageInfo.versionCode)
        } else {
            appInfo.setVersionCode(versionCode)
        }

        var versionName: String? = null
        try {
            versionName = ManifestData
                    .getString(MallApplication.getApplication() as Context, "SS_VERSION_NAME")
        } catch (ignored: Exception) {
        }

        // A non-empty SS_VERSION_NAME wins over the package versionName; with neither, the name is
        // left unset.
        if (!StringUtils.isEmpty(versionName)) {
            appInfo.setVersionName(versionName)
        } else if (packageInfo != null) {
            appInfo.setVersionName(packageInfo.versionName)
        }

        return appInfo
    }
}
