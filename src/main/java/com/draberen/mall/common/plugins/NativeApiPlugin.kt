/*
 * Answers Flutter calls on the native_api channel with device and app facts: the device id, the
 * language, the AppLog did, whether the phone is a Smartisan phone, and whether a package is
 * installed. registerWith connects a new instance to the channel. onMethodCall then replies to
 * each call through one branch, using either result.success or result.notImplemented.
 */
package com.draberen.mall.common.plugins

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import com.bytedance.applog.AppLog
import com.draberen.mall.common.MallApplication
import com.draberen.mall.common.tools.Utils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry

//bind native common api
class NativeApiPlugin : MethodCallHandler {
    private val TAG = "NativeApiPlugin"

    private var mActivity: Activity? = null

    fun attachActivity(activity: Activity) {
        mActivity = activity
    }

    /**
     * Creates a separate handler instance rather than using this one, so the activity is attached
     * to that new object. The channel name must match the one the Dart side opens.
     */
    fun registerWith(registrar: PluginRegistry.Registrar) {
        val channel = MethodChannel(registrar.messenger(), "com.draberen.mall/native_api")
        val instance = NativeApiPlugin()
        val activity = registrar.activity()
        instance.attachActivity(activity)
        channel.setMethodCallHandler(instance)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "NativeApiPlugin input params:${call.method}")
        when {
            "getImei" == call.method -> result.success(Utils.getDeviceId())
            "getLanguage" == call.method -> result.success(Utils.getLanguage())
            "getDid" == call.method -> result.success(AppLog.getDid())
            "setUserId" == call.method -> {
                Log.d(TAG, "NativeApiPlugin setUId:${call.arguments}")
                // setUserId only logs the arguments and acknowledges with null; nothing is stored.
                result.success(null)
            }
            "isSmartisanPhone" == call.method -> result.success(Utils.isSmartisanPhone())
            "isAppInstalled" == call.method -> {
                var isInstalled = false
                // Only a String argument is looked up; null or any other type replies false.
                if (null != call.arguments && call.arguments is String) {
                    isInstalled = Utils.isPackageInstalled(MallApplication.getApplication(), call.arguments.toString())
                }
                result.success(isInstalled)
            }
            else -> {
                result.notImplemented()
                Log.w(TAG, "unkown params:${call.method}")
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: NativeApiPlugin? = null
            /**
             * Creates the shared instance on the first read, which is what lets getInstance apply
             * !! without failing.
             */
            @JvmName("getInstanceField") get() {
                if (field == null) {
                    instance = NativeApiPlugin()
                }
                return field
            }

        fun getInstance(): NativeApiPlugin {
            return instance!!
        }
    }
}
