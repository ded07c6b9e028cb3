/*
 * Bridges Flutter login requests on the oauth_login channel to native login flows. Calls that
 * cannot answer at once park their MethodChannel.Result, together with a login type code, on the
 * shared getInstance() object. A later notify or onRequestPermissionsResult on that object replies
 * through it. Logout and login-success calls act at once and reply with an empty string.
 */
package com.draberen.mall.common.plugins

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.bytedance.common.utility.Logger
import com.draberen.mall.common.tools.Utils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry

import java.util.HashMap

//bind native login and thridapp login api
class NativeLoginPlugin : MethodCallHandler {
    companion object {
        const val TAG = "NativeLoginPlugin"

        @SuppressLint("StaticFieldLeak")
        private var instance: NativeLoginPlugin? = null
            /**
             * Creates the shared instance on the first read, so the !! in getInstance holds.
             */
            @JvmName("getInstanceField") get() {
                if (field == null) {
                    field = NativeLoginPlugin()
                }
                return field
            }

        fun getInstance(): NativeLoginPlugin {
            return instance!!
        }
    }

    var channel: MethodChannel? = null

    /**
     * Pending reply parked by setLoginCallback. It is not cleared after use, so a second reply
     * attempt can throw, which notify and onRequestPermissionsResult catch.
     */
    var callback: MethodChannel.Result? = null

    var activity: Activity? = null

    /**
     * Login type code of the pending reply: 5 for douyin, 6 for toutiao, 1 for synLogin, 2 for
     * oauthLogin. notify replies only when its type equals this.
     */
    var loginType: String = ""

    /**
     * Writes to the shared instance, not to this handler. That way the handler created in
     * registerWith and the object that receives notify share the pending reply.
     */
    private fun setLoginCallback(loginType: String, callback: MethodChannel.Result) {
        NativeLoginPlugin.getInstance().loginType = loginType
        NativeLoginPlugin.getInstance().callback = callback
    }

    private fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    @Suppress("DEPRECATION")
    fun registerWith(registrar: PluginRegistry.Registrar) {
        channel = MethodChannel(registrar.messenger(), "com.draberen.mall/oauth_login")
        val instance = NativeLoginPlugin()
        val activity = registrar.activity()
        instance.attachActivity(activity)
        channel!!.setMethodCallHandler(instance)
        val thread = Thread.currentThread()
        Log.w(TAG, "bindThridApp registerWith：${thread.getId()}")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.w(TAG, "NativeLogin onMethodCall：method：${call.method} result: $result")
        if (call.method == "douyin") {
            setLoginCallback("5", result)
            Utils.startDouYin(activity)
            return
        }
        if (call.method == "toutiao") {
            setLoginCallback("6", result)
            Utils.startToutiao(activity)
            return
        }
        if (call.method == "synLogin") {
            // On API 23 to 28 the phone-state permission is requested first with request code 129,
            // and the reply waits for onRequestPermissionsResult. On other levels the login is
            // tried at once and the reply is parked only if it returns null.
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
                setLoginCallback("1", result)
                activity!!.requestPermissions(
                    arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                    129
                )
            } else {
                val synLogin = Utils.synLogin()
                if (null == synLogin) {
                    setLoginCallback("1", result)
                } else {
                    result.success(synLogin)
                }
            }
            return
        }
        if (call.method == "oauthLogin") {
            val oauthLogin = Utils.oauthLogin()
            if (null == oauthLogin) {
                setLoginCallback("2", result)
            } else {
                result.success(oauthLogin)
            }
            return
        }
        if (call.method == "logout") {
            Utils.updateAppLogCustomHeader(3)
            Utils.logout()
            result.success("")
            return
        }
        if (call.method == "loginSucess") {
            Utils.updateAppLogCustomHeader(2)
            Utils.loginSucess(call.arguments)
            result.success("")
            return
        }
        result.notImplemented()
        Log.w(TAG, "bindThridApp unkown params:${call.method}")
    }

    /**
     * Replies with a map of login_type, error and, when non-null, login_ticket. For example,
     * notify("5", "t", "") while loginType is "5" sends {login_type=5, login_ticket=t, error=}. A
     * type mismatch or a missing pending reply only logs.
     */
    fun notify(type: String, ticket: String?, error: String) {
        if (null != callback && TextUtils.equals(loginType, type)) {
            val map = HashMap<String, String>()
            map["login_type"] = type
            if (ticket != null) {
                map["login_ticket"] = ticket
            }
            map["error"] = error
            Logger.d(
                TAG,
                "success notify loginType $loginType result $callback "
            )
            try {
                callback!!.success(map)
            } catch (e: Exception) {
                Logger.d(
                    TAG,
                    "catch a Reply already submitted IllegalStateException"
                )
                e.printStackTrace()
            }
        } else {
            Logger.d(
                TAG,
                "login type error: $loginType | $type"
            )
        }
    }

    /**
     * Ignores the permission arrays and retries Utils.synLogin. When that still returns null, the
     * parked reply is left unanswered.
     */
    fun onRequestPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
        val synLogin = Utils.synLogin()
        if (null != synLogin) {
            Logger.d(
                TAG,
                "success onRequestPermissionsResult loginType $loginType result $callback "
            )
            try {
                callback!!.success(synLogin)
            } catch (e: Exception) {
                Logger.d(
                    TAG,
                    "onRequestPermissionsResult catch a Reply already submitted IllegalStateException"
                )
                e.printStackTrace()
            }
        }
    }

    /**
     * Detaches the handler from the channel held by this object and drops the activity reference.
     */
    fun onDestroy() {
        if (null != channel) {
            channel?.setMethodCallHandler(null)
            channel = null
        }
        activity = null
        Log.w(TAG, "onDestroy")
    }
}
