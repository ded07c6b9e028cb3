/*
 * Declares the bridge calls that a concrete module must implement as abstract methods, with each
 * @BridgeMethod giving the call name and each parameter annotation naming the value it receives.
 */
package com.bytedance.sdk.bridge.js

import com.bytedance.sdk.bridge.annotation.BridgeContext
import com.bytedance.sdk.bridge.annotation.BridgeMethod
import com.bytedance.sdk.bridge.annotation.BridgeParam
import com.bytedance.sdk.bridge.model.IBridgeContext
import org.json.JSONObject

abstract class AbsCommonJsBridgeModule {
    @BridgeMethod(value = "close",privilege = "public")
    abstract fun close()

    @BridgeMethod(value = "setSwipeEnabled",privilege = "public")
    abstract fun setSwipeEnabled()

    @BridgeMethod(value = "setSwipeDisabled",privilege = "public")
    abstract fun setSwipeDisabled()

    /**
     * Unlike its neighbours, this call sets no privilege, and it takes both the title and the
     * nullable "__all_params__" object.
     */
    @BridgeMethod(value = "setTitle")
    abstract fun setTitle(@BridgeParam(value = "title") title: String, @BridgeParam(value = "__all_params__") params: JSONObject?)

    @BridgeMethod(value = "onPageVisible",privilege = "public")
    abstract fun onPageVisible(@BridgeContext  context: IBridgeContext)

    @BridgeMethod(value = "onPageInvisible",privilege = "public")
    abstract fun onPageInvisible(@BridgeContext context: IBridgeContext)
}
