/*
 * Starts the cloud account login with Utils.startCloudLogin and reports the outcome through
 * NativeLoginPlugin.notify tagged "1". On success it reads the user info bundle, takes its
 * "cloudsync_ticket" string and decodes it with EncryptUtil.getReallyValue before passing it on.
 * Each missing step yields an empty ticket with its own message, and the activity finishes after
 * exactly one notify.
 */
package com.draberen.mall.common.login

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.draberen.mall.common.plugins.NativeLoginPlugin
import com.draberen.mall.common.tools.Utils
import com.draberen.mall.common.tools.encryptutil.EncryptUtil

class SmartisanSyncLoginActivity : LoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 109 is the request code that onActivityResult checks for.
        Utils.startCloudLogin(this, 109)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 109 && resultCode == RESULT_OK) {
            //login success.
            val userInfoBundle: Bundle? = Utils.getUserInfo()
            if (userInfoBundle != null) {
                val cloudSyncTicket = userInfoBundle.getString("cloudsync_ticket")
                if (!TextUtils.isEmpty(cloudSyncTicket)) {
                    //解码
                    val ticket = EncryptUtil.getReallyValue(cloudSyncTicket)
                    if (!TextUtils.isEmpty(ticket)) {
                        NativeLoginPlugin.getInstance().notify("1", ticket, "")
                    } else {
                        NativeLoginPlugin.getInstance().notify("1", "", "encrypt tiket is null")
                    }
                } else {
                    NativeLoginPlugin.getInstance().notify("1", "", "ticket is null")
                }
            } else {
                NativeLoginPlugin.getInstance().notify("1", "", "login data is null")
            }
        } else {
            // A cancel or a different request code reports neither a ticket nor a message.
            NativeLoginPlugin.getInstance().notify("1", "", "")
        }
        finish()
    }
}
