/*
 * Serves as the activity that the open SDK created by TTOpenApiFactory calls back into; onCreate
 * hands it the launch intent, and the result comes back through onResp or onErrorIntent. onResp
 * makes one NativeLoginPlugin.notify call tagged "6" and then finishes.
 */
package com.draberen.mall.common.login

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.bytedance.common.utility.Logger
import com.bytedance.sdk.account.open.tt.impl.TTOpenApiFactory
import com.draberen.mall.common.plugins.NativeLoginPlugin

import tt.com.bytedance.sdk.account.a.a.a_2
import tt.com.bytedance.sdk.account.a.c.b_2
import tt.com.bytedance.sdk.account.a.c.c_2

class TouTiaoEntryActivity : LoginActivity(), a_2 {
    private val TAG = "TouTiaoEntryActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mOpenApi = TTOpenApiFactory.create(this)
        mOpenApi.handleIntent(intent, this)
    }

    override fun onErrorIntent(intent: Intent?) {
        Logger.d("TTEntryActivity:$intent")
        finish()
    }

    override fun onReq(req: tt.com.bytedance.sdk.account.a.c.a_2?) {
        TODO("Not yet implemented")
    }

    override fun onResp(resp: b_2?) {
        // The code comes from field d only when resp.b() is true and resp is a c_2.b_2. Otherwise
        // resp.a() selects the cancel message, and the last branch forwards field b as the
        // message.
        if (resp!!.b() && resp is c_2.b_2) {
            val res = resp as c_2.b_2
            NativeLoginPlugin.getInstance().notify("6", res.d, "")
        } else if (resp.a()) {
            NativeLoginPlugin.getInstance().notify("6", "", "user cancel login")
            Log.w(TAG, "onResp:cancel.")
        } else {
            NativeLoginPlugin.getInstance().notify("6", "", resp.b ?: "")
            Log.w(TAG, "onResp:${resp.b}")
        }
        finish()
    }
}
