/*
 * Listens for account broadcasts and, when one reports that the account was removed, ends the
 * app's session through FlutterPageRedirectPlugin. The logout only runs if SP.isSyncLoginType() is
 * true, so sessions from other login types are left alone, and any other action is only logged.
 */
package com.draberen.mall.common.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.bytedance.common.utility.Logger
import com.draberen.mall.common.plugins.FlutterPageRedirectPlugin
import com.draberen.mall.common.tools.SP

class CloudLoginStateReceiver : BroadcastReceiver() {
    private val TAG = "CloudLoginStateReceiver"

    private val ACTION_CLOUD_ACCOUNT = "com.draberen.cloud.account"
    /**
     * Boolean extra read from the broadcast; when it is absent the default false applies and
     * nothing is logged out.
     */
    private val ACCOUNT_REMOVE = "smartisan_cloud_sync_account_remove"

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent!!.action
        Logger.d(TAG, "receive action = $action" )
        if (TextUtils.equals(action, ACTION_CLOUD_ACCOUNT)) {
            val isLogout : Boolean = intent.getBooleanExtra(ACCOUNT_REMOVE, false)
            Logger.d(TAG, "logout = $isLogout")
            if (isLogout && SP.isSyncLoginType()) {
                FlutterPageRedirectPlugin.getInstance().logout()
                Logger.d(TAG, "logout and isSyncLogin is true")
            }
        }
    }

}
