package com.draberen.mall.common.tools

import android.content.Context
import android.content.SharedPreferences
import com.bytedance.mpaas.app.AppInfo
import com.draberen.mall.common.MallApplication
import org.json.JSONObject

/**
 * The app's own preferences: privacy consent, login type, and values shared with the Dart side
 * (which keeps its values in "FlutterSharedPreferences" under "flutter."-prefixed keys).
 */
object SP {
    private const val NAME = "mall_sp"
    private const val KEY_USER_AGREED = "key_user_agreed"
    private const val KEY_IS_SYNC_LOGIN = "key_is_sync_login"
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"

    private fun sp(): SharedPreferences =
        MallApplication.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    private fun flutterSp(): SharedPreferences =
        MallApplication.getApplication().getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)

    fun isUserAgreed(): Boolean = sp().getBoolean(KEY_USER_AGREED, false)

    fun setUserAgreed() {
        sp().edit().putBoolean(KEY_USER_AGREED, true).commit()
    }

    fun saveLoginType(isSync: Boolean) {
        sp().edit().putBoolean(KEY_IS_SYNC_LOGIN, isSync).apply()
    }

    fun isSyncLoginType(): Boolean = sp().getBoolean(KEY_IS_SYNC_LOGIN, false)

    fun cleanCache(key: String) {
        sp().edit().remove(key).apply()
    }

    /**
     * The signed-in user's id as the Dart side stored it ("uid" of flutter.userInfo), or null.
     */
    fun getUUid(): String? {
        val userInfo = flutterSp().getString("flutter.userInfo", null) ?: return null
        return try {
            JSONObject(userInfo).optString("uid").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Hands the install source (the CHANNEL meta-data) to the Dart side as flutter.utm_source.
     */
    fun copyUtmSource() {
        val source = AppInfo.getInstatnce().readApplicationStringMeta("CHANNEL", null) ?: return
        flutterSp().edit().putString("flutter.utm_source", source).apply()
    }
}
