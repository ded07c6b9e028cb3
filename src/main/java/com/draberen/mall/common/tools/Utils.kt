/*
 * Helpers for device identity, a vendor account-center sync and OAuth login, third-party
 * authorization, animated activity launches, the analytics header, network state and the status
 * bar. For sync login, synLogin first checks getDeviceId, then asks getSyncLoginData whether sync
 * is enabled, then calls getUserInfo and decrypts the returned ticket with EncryptUtil. Both login
 * methods return a map holding "login_ticket" and "error" keys, or null when they instead started
 * an activity to continue the login. loginSucess stores the login type in SP, and logout later
 * reads it to decide whether to notify the account center.
 */
package com.draberen.mall.common.tools

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import com.bytedance.applog.AppLog
import com.bytedance.common.utility.Logger
import com.bytedance.sdk.account.open.tt.impl.TTOpenApiFactory
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.draberen.mall.common.MallApplication
import com.draberen.mall.common.R
import com.draberen.mall.common.login.SmartisanOauthLoginActivity
import com.draberen.mall.common.login.SmartisanSyncLoginActivity
import com.draberen.mall.common.tools.encryptutil.EncryptUtil
import com.draberen.oauth.LoginApi
import tt.com.bytedance.sdk.account.a.c.c_2
import java.util.HashMap
import java.util.Locale

/**
 * Most methods reach the context through MallApplication.getApplication(), so they need the
 * application to exist before they are called.
 */
object Utils {
    private const val TAG = "Utils"

    /**
     * Compares Build.MANUFACTURER, ignoring case, against three values. The result picks the
     * device-ID source and the animation resources below.
     */
    fun isSmartisanPhone(): Boolean {
        return ("smartisan".equals(Build.MANUFACTURER, ignoreCase = true)
                || "china".equals(Build.MANUFACTURER, ignoreCase = true)
                || "deltainno".equals(Build.MANUFACTURER, ignoreCase = true))
    }

    @SuppressLint("MissingPermission")
    fun getDeviceId(): String? {
        // Above API 28, only matching manufacturers get an ID, from a provider call; every other
        // device gets null. Up to API 28 the ID comes from TelephonyManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (isSmartisanPhone()) {
                // 取sid
                var bundle: Bundle? = null
                // Any exception from the provider call is swallowed, so the bundle stays null and
                // the result is null.
                try {
                    bundle = MallApplication.getApplication().contentResolver
                        .call(Constants.APP_BASE_LAYER_URI, "request_smartisan_id", null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A missing "sid" key also yields null, which synLogin treats as having no device
                // ID.
                return bundle?.getString("sid", null)
            }
            return null
        } else {
            val telephonyManager =
                MallApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var deviceId: String? = null
            // Below API 23 the permission is granted at install, so the runtime check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(
                    MallApplication.getApplication(),
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            } else {
                deviceId = telephonyManager.deviceId
            }
            return deviceId
        }
    }

    /**
     * An IllegalArgumentException, raised when the provider is absent, is logged and turned into
     * null. Other exceptions propagate to the caller.
     */
    private fun getSyncLoginData(mContext: Context): Bundle? {
        var bundle: Bundle? = null
        try {
            val uri = Uri.parse("content://com.smartisanos.cloudsync.accountcenter")
            bundle = mContext.contentResolver.call(uri, "request_enable_sync_login", null, null)
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "cannot find provider  $e")
        }
        return bundle

    }

    /**
     * Opens the account activity by explicit component. Launching through the pop-animation path
     * with requestCode sends the result back to the caller's onActivityResult.
     */
    fun startCloudLogin(activity: Activity, requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.component =
            ComponentName("com.smartisanos.cloudsync", "com.smartisanos.accounts.AccountsActivity")
        intent.putExtra("smartisan_origin_app_tag", "forcetouch_login")
        startActivityWithPopAnim(activity, intent, requestCode)
    }

    /**
     * Sends this app's package name with the ticket request. Unlike getSyncLoginData, there is no
     * catch here, so a missing provider throws to the caller.
     */
    fun getUserInfo(): Bundle? {
        val uri = Uri.parse("content://com.smartisanos.cloudsync.accountcenter")
        val bundle = Bundle()
        bundle.putString("pkg", MallApplication.getApplication().packageName)
        return MallApplication.getApplication().contentResolver.call(
            uri,
            "request_account_ticket",
            null,
            bundle
        )
    }

    /**
     * Returns a map with empty ticket and error when sync is disabled or logged out. It returns
     * null only when it has launched the sync login activity.
     */
    fun synLogin(): Map<String, String>? {
        val callBoot: MutableMap<String, String> = HashMap()
        callBoot["login_ticket"] = ""
        callBoot["error"] = ""
        // An empty device ID stops the flow early with the error "imei is null".
        if (TextUtils.isEmpty(getDeviceId())) {
            Logger.d(TAG, "sync imei is null")
            callBoot["error"] = "imei is null"
            return callBoot
        }
        val syncLoginData = getSyncLoginData(MallApplication.getApplication())
        // getBoolean defaults to false on a missing key, so both a null bundle and an absent flag
        // take the "sync enable false" branch.
        if (syncLoginData != null && syncLoginData.getBoolean("enable_sync_login")) {
            // When the account center reports no result, login moves to an activity. NEW_TASK is
            // required because the application context is not an Activity.
            if (!syncLoginData.getBoolean("result", false)) {
                //启动云登录登录
                val intent = Intent()
                intent.setClass(MallApplication.getApplication(), SmartisanSyncLoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                MallApplication.getApplication().startActivity(intent)
                Logger.d(TAG, "sync start cloud")
                return null
            }
            // A missing "login_state" defaults to 1, so it is handled as logged out.
            val loginState = syncLoginData.getInt("login_state", 1)
            /*0 登录  1 退出*/
            if (loginState == 1) {
                Logger.d(TAG, "sync has logout")
                return callBoot
            }
            val bundle = getUserInfo()
            // Only a non-empty bundle with result 0 goes on. A missing "result" also reads as 0.
            // Anything else falls through to "query result failed".
            if (bundle != null && !bundle.isEmpty && bundle.getInt("result") == 0) {
                val clusterTicket: String? = bundle.getString("cloudsync_ticket")
                if (!TextUtils.isEmpty(clusterTicket)) {
                    // An empty decrypted value records "encrypt ticket failed" instead of storing
                    // the ticket.
                    if (TextUtils.isEmpty(EncryptUtil.getReallyValue(clusterTicket))) {
                        callBoot["error"] = "encrypt ticket failed"
                    } else {
                        val ticket = EncryptUtil.getReallyValue(clusterTicket)
                        callBoot["login_ticket"] = ticket
                    }
                } else {
                    //云ticket是空
                    callBoot["error"] = "ticket is null"
                }
                return callBoot
            }
        } else {
            Logger.d(TAG, "sync enable false")
            return callBoot
        }
        // Reached when getUserInfo returns null, an empty bundle or a nonzero result.
        callBoot["error"] = "query result failed"
        return callBoot
    }

    /**
     * If both LoginApi checks pass, launches the OAuth activity and returns null. Otherwise it
     * returns the same empty-ticket, empty-error map shape as synLogin.
     */
    fun oauthLogin(): Map<String, String>? {
        if (LoginApi.isCloudSyncSupport(MallApplication.getApplication()) && LoginApi.isSmartisanCloudLogin(
                MallApplication.getApplication()
            )
        ) {
            val intent = Intent()
            intent.setClass(
                MallApplication.getApplication(),
                SmartisanOauthLoginActivity::class.java
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MallApplication.getApplication().startActivity(intent)
            return null
        } else {
            val callBoot: MutableMap<String, String> = HashMap()
            callBoot["login_ticket"] = ""
            callBoot["error"] = ""
            return callBoot
        }
    }

    /**
     * A requestCode of -1 makes the three-argument overload use plain startActivity.
     */
    fun startActivityWithFromRightAnim(context: Context, intent: Intent) {
        startActivityWithFromRightAnim(context, intent, -1)
    }

    /**
     * 右侧弹出页面
     */
    fun startActivityWithFromRightAnim(context: Context, intent: Intent, requestCode: Int) {
        // The extra carries an enter/exit pair. On matching manufacturers the IDs are looked up by
        // name in a system package, and getIdentifier gives 0 if a name is absent.
        intent.putExtra(
            "smartisanos.intent.extra.ANIM_RESOURCE_ID", intArrayOf(
                if (isSmartisanPhone()) context.resources.getIdentifier(
                    "slide_in_from_left",
                    "anim",
                    "smartisanos"
                ) else R.anim.slide_in_from_left,
                if (isSmartisanPhone()) context.resources.getIdentifier(
                    "slide_out_to_right",
                    "anim",
                    "smartisanos"
                ) else R.anim.slide_out_to_right
            )
        )
        // For a non-Activity context, requestCode is ignored and no pending transition is applied.
        if (context is Activity) {
            if (requestCode != -1) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
            // The immediate transition slides right-to-left, the opposite direction of the pair
            // stored in the extra.
            context.overridePendingTransition(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left
            )
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * 从底部弹出的页面
     */
    fun startActivityWithPopAnim(context: Context, intent: Intent) {
        startActivityWithPopAnim(context, intent, -1)
    }

    /**
     * The extra's first entry is 0, so only the slide-down resource is supplied. An Activity
     * always uses startActivityForResult; with -1 the platform treats this like startActivity and
     * delivers no result.
     */
    fun startActivityWithPopAnim(context: Context, intent: Intent, requestCode: Int) {
        intent.putExtra(
            "smartisanos.intent.extra.ANIM_RESOURCE_ID", intArrayOf(
                0, if (isSmartisanPhone()) context.resources.getIdentifier(
                    "slide_down_out",
                    "anim",
                    "smartisanos"
                ) else R.anim.slide_down_out
            )
        )
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
            context.overridePendingTransition(R.anim.pop_up_in_dec, R.anim.fake_anim_bottom)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * 获取语言
     */
    fun getLanguage(): String {
        // Produces a value such as "zh-CN". A locale with no country gives a trailing dash, e.g.
        // "en-".
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }

    /**
     * A null package or a NameNotFoundException both give false.
     */
    fun isPackageInstalled(context: Context, pkg: String?): Boolean {
        if (pkg == null) {
            return false
        }
        var info: PackageInfo? = null
        try {
            info = context.packageManager.getPackageInfo(pkg, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.d(TAG, "pkg:$pkg not installed", e)
        }
        return info != null
    }

    /**
     * Uses native authorization when isAppSupportDouYinApi passes, otherwise the web flow. A null
     * activity only logs a warning.
     */
    fun startDouYin(activity: Activity?) {
        if (activity == null) {
            Logger.w(TAG, "startDouYin,activity is  null!")
            return
        }
        val douYinOpenApi = DouYinOpenApiFactory.create(activity)
        val request = Authorization.Request()
        request.scope = "user_info"
        request.state = "store"
        request.callerLocalEntry = "com.draberen.mall.common.login.DouYinEntryActivity"
        if (isAppSupportDouYinApi()) {
            douYinOpenApi.authorize(request)
        } else {
            douYinOpenApi.authorizeWeb(request)
        }
    }

    /**
     * Requires the package to be installed, and the target activity to be exported and carry
     * meta-data. The meta-data version must also be at least 4.
     */
    fun isAppSupportDouYinApi(): Boolean {
        if (!isPackageInstalled(MallApplication.getApplication(), "com.ss.android.ugc.aweme")) {
            return false
        }
        val intent = Intent()
        intent.component = ComponentName(
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity"
        )
        val activityInfo = intent.resolveActivityInfo(
            MallApplication.getApplication().packageManager,
            PackageManager.GET_META_DATA
        )
        if (activityInfo != null && activityInfo.metaData != null && activityInfo.exported) {
            // getInt returns 0 if the key is absent. For example, version 3 or a missing key
            // returns false, which leads to the web flow.
            val version = activityInfo.metaData.getInt("BD_PLATFORM_SDK_VERSION")
            return version >= 4
        }
        return false
    }

    /**
     * Like startDouYin: sends the native login request when isAppSupportToutiaoApi passes,
     * otherwise the in-app web request. A null activity only logs.
     */
    fun startToutiao(activity: Activity?) {
        if (activity == null) {
            Logger.w(TAG, "startToutiao,activity is  null!")
            return
        }
        val req = c_2.a_2()
        req.j = "user_info"
        req.e = "store"
        req.d = "com.draberen.mall.common.login.TouTiaoEntryActivity"
        val api = TTOpenApiFactory.create(
            activity.applicationContext
        )
        if (isAppSupportToutiaoApi()) {
            api.sendAuthLogin(req)
        } else {
            api.sendInnerWebAuthRequest(req)
        }
    }

    fun isAppSupportToutiaoApi(): Boolean {
        return try {
            val packageInfo = MallApplication.getApplication().packageManager
                .getPackageInfo("com.ss.android.article.news", 0)
            // longVersionCode exists only from API 28. Earlier releases read versionCode. For
            // example, 743 gives false and 744 gives true.
            if (Build.VERSION.SDK_INT < 28) {
                packageInfo.versionCode >= 744
            } else {
                packageInfo.longVersionCode >= 744
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }

    }

    /**
     * Only an Int equal to 1 stores sync login type true. Every other non-null value stores false,
     * including the String "1". Null leaves SP unchanged.
     */
    fun loginSucess(value: Any?) {
        /* data :"1" 是自动登录登录接口，"2" 是oauth登录接口 */
        if (value == null) {
            return
        }
        if (value is Int && TextUtils.equals(value.toString(), "1")) {
            SP.saveLoginType(true)
        } else {
            SP.saveLoginType(false)
        }
    }

    /**
     * Only for sync logins, tells the account center login_state 1, which synLogin reads as logged
     * out. The call's result is only logged, and the call has no catch.
     */
    fun logout() {
        if (SP.isSyncLoginType()) {
            val uri = Uri.parse("content://com.smartisanos.cloudsync.accountcenter")
            val contentResolver = MallApplication.getApplication().contentResolver
            val bundle = Bundle()
            bundle.putInt("login_state", 1)
            val result = contentResolver.call(uri, "request_set_login_state", null, bundle)
            Logger.d(
                TAG,
                "logout result:" + (result != null && result.getInt("result") == 0)
            )
        }
        // Cleared on every logout, whether or not the account center was notified.
        SP.cleanCache("key_is_sync_login")
    }

    /**
     * State 1 sets the header only for a non-empty uuid. State 2 sets it whatever SP returns.
     * State 3 blanks it. Any other value only logs.
     */
    fun updateAppLogCustomHeader(state: Int) {
        val param = HashMap<String, Any?>()
        when (state) {
            1 -> {
                val uuid = SP.getUUid()
                if (!TextUtils.isEmpty(uuid)) {
                    param["stone_mall_uid"] = uuid
                    AppLog.setHeaderInfo(param)
                }
            }
            2 -> {
                param["stone_mall_uid"] = SP.getUUid()
                AppLog.setHeaderInfo(param)
            }
            3 -> {
                param["stone_mall_uid"] = ""
                AppLog.setHeaderInfo(param)
            }
            else -> Logger.d("update custom header error!")
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm?.activeNetworkInfo

        //连接或者正在连接3G以及wifi 所以ni!=null
        return ni != null && ni.isConnected && (ni.typeName != "mobile" || ni.subtypeName != "UNKNOWN") && (NetworkInfo.State.CONNECTED.compareTo(
            ni.state
        ) == 0 || ni.isConnected)
    }

    fun setStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            // Clearing the translucent flag and adding the bar-background flag are needed for
            // statusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = ContextCompat.getColor(
                    activity, R.color.status_bar_color
                )
                val decorView = window.decorView
                val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                // Assignment, not OR, replaces every other systemUiVisibility flag on the decor
                // view with the light-status-bar flag alone.
                decorView.systemUiVisibility = option
            }
        }
    }
}
