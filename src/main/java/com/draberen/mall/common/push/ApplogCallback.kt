/*
 * Observes AppLog data events. The remote config and A/B config callbacks only log whether they
 * succeeded. Loading device ids locally and receiving them remotely both call startTTPush(3),
 * whatever the success flag, so push start can be requested more than once.
 */
package com.draberen.mall.common.push

import android.util.Log

import com.bytedance.applog.IDataObserver
import com.draberen.mall.common.MallApplication

import org.json.JSONObject

class ApplogCallback : IDataObserver {
    companion object {
        private var TAG = "ApplogCallback"
    }

    override fun onRemoteConfigGet(success: Boolean, setting: JSONObject?) {
        Log.i(ApplogCallback.TAG, "onRemoteConfigGet：" + success.toString())
    }

    override fun onRemoteAbConfigGet(success: Boolean, abConfig: JSONObject?) {
        Log.i(ApplogCallback.TAG, "onRemoteAbConfigGet：" + success.toString())
    }

    override fun onRemoteIdGet(success: Boolean, did: String?, iid: String?, ssId: String?, uuid: String?, clientUdid: String?, openUdid: String?) {
        MallApplication.getApplication().startTTPush(3)
    }

    override fun onIdLoaded(did: String?, iid: String?, ssId: String?) {
        MallApplication.getApplication().startTTPush(3)
    }
}
