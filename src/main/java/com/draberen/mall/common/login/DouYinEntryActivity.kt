/*
 * Serves as the activity that the open SDK created by DouYinOpenApiFactory calls back into after
 * authorization. onCreate hands the launch intent to handleIntent, which reports back through
 * onResp or onErrorIntent on this activity. A type 2 response is forwarded to
 * NativeLoginPlugin.notify with the tag "5", and the activity finishes in every callback.
 */
package com.draberen.mall.common.login

import android.os.Bundle
import android.content.Intent
import android.util.Log

import com.bytedance.common.utility.Logger
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.draberen.mall.common.plugins.NativeLoginPlugin

class DouYinEntryActivity : LoginActivity(), IApiEventHandler {
    private val TAG = "DouYinEntryActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mOpenApi = DouYinOpenApiFactory.create(this)
        mOpenApi.handleIntent(intent, this)
    }

    override fun onErrorIntent(intent: Intent?) {
        Logger.d("DYEntryActivity:$intent")
        finish()
    }

    override fun onReq(req: BaseReq?) {
        TODO("Not yet implemented")
    }

    override fun onResp(resp: BaseResp?) {
        // Only a response of type 2 is cast to Authorization.Response; any other type goes
        // straight to finish() without a notify.
        if (resp!!.type == 2) {
            val authResponse = resp as Authorization.Response
            if (resp.isSuccess) {
                // Success passes the auth code with an empty message; cancel and failure pass an
                // empty code and a message instead.
                NativeLoginPlugin.getInstance().notify("5", authResponse.authCode, "")
            } else if (resp.isCancel) {
                NativeLoginPlugin.getInstance().notify("5", "", "user cancel login")
                Log.w(TAG, "onResp:cancel")
            } else {
                NativeLoginPlugin.getInstance().notify("5", "", resp.errorMsg ?: "")
                Log.w(TAG, "onResp:${resp.errorMsg}")
            }
        }
        finish()
    }
}
