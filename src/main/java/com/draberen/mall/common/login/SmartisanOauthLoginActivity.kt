/*
 * Starts an OAuth request through LoginApi and turns its result into one NativeLoginPlugin.notify
 * call tagged "2". onCreate makes a random state string and keeps it in mState, and
 * onActivityResult accepts the access token only when the returned state equals it. Any other
 * outcome sends a null token with a message, and the activity finishes either way.
 */
package com.draberen.mall.common.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.draberen.mall.common.plugins.NativeLoginPlugin
import com.draberen.oauth.LoginApi

class SmartisanOauthLoginActivity : LoginActivity() {
    val REQUEST_CODE_OAUTH = 351
    val RESULT_OAUTH_OK = 300
    val RESULT_OAUTH_CANCEL = 301
    val INTENT_KEY_STATE = "state"
    val INTENT_KEY_ACCESS_TOKEN = "access_token"
    val INTENT_KEY_EXPIRE_IN = "expires_in"
    val OAUTH_SCOPE = "user_info,smartisan_store"

    /**
     * Set once in onCreate and compared with the returned "state" extra, so a reply that does not
     * carry this request's state is refused.
     */
    var mState: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = LoginApi(this)
        mState = LoginApi.getRandomString()
        api.sendRequest(this, mState, REQUEST_CODE_OAUTH, OAUTH_SCOPE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var parseToken: String? = null
        var errorMsg: String = ""
        if (requestCode == REQUEST_CODE_OAUTH) {
            if (resultCode == RESULT_OAUTH_OK && data != null && TextUtils.equals(mState, data.getStringExtra(INTENT_KEY_STATE))) {
                val token = data.getStringExtra(INTENT_KEY_ACCESS_TOKEN)
                val expiresIn = data.getStringExtra(INTENT_KEY_EXPIRE_IN)
                parseToken = token
            } else {
                // Code 301 and the platform RESULT_CANCELED both count as a user cancel; for
                // example, 300 with a mismatched state gives "inner error".
                errorMsg = if (resultCode == RESULT_OAUTH_CANCEL || resultCode == Activity.RESULT_CANCELED) {
                    "user cancel login"
                } else {
                    "inner error"
                }
            }
        }
        // Also runs for other request codes, which report a null token and an empty message.
        NativeLoginPlugin.getInstance().notify("2", parseToken, errorMsg)
        finish()
    }
}
