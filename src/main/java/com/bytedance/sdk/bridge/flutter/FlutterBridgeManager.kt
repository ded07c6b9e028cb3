/*
 * Singleton facade that forwards Flutter bridge registration, unregistration, calls and event
 * lookups, with arguments unchanged, to FlutterBridgeRegistry.
 */
package com.bytedance.sdk.bridge.flutter

import com.bytedance.sdk.bridge.IBridgeAuthenticator
import com.bytedance.sdk.bridge.model.IBridgeContext
import org.json.JSONObject

object FlutterBridgeManager {

    /**
     * You can use your own authentication logic to verify a Flutter bridge
     */
    var flutterBridgeAuthenticator: IBridgeAuthenticator<String>? = null


    /**
     * Page-scoped registration; undo it with unregisterFlutterPageBridge, passing the same module
     * and page.
     */
    fun registerFlutterPageBridge(bridgeModule: Any, page: Any) {
        FlutterBridgeRegistry.registerFlutterBridgeWithPage(bridgeModule, page)
    }

    /**
     * Global registration takes no page and has no matching unregister method in this object.
     */
    fun registerFlutterGlobalBridge(bridgeModule:Any){
        FlutterBridgeRegistry.registerFlutterGlobalBridge(bridgeModule)
    }

    fun unregisterFlutterPageBridge(bridgeModule: Any, page: Any) {
        FlutterBridgeRegistry.unregisterBridgeModule(bridgeModule, page)
    }

    /**
     * A null method is passed through as is, and the registry handles the call.
     */
    fun call(
        method: Any?,
        bridgeName: String,
        fromJson: JSONObject?,
        bridgeContext: IBridgeContext
    ) {
        FlutterBridgeRegistry.onFlutterBridgeCall(method, bridgeName, fromJson, bridgeContext)
    }

    fun on(bridgeName: String, params: JSONObject): Map<String, String> {
        return FlutterBridgeRegistry.onFlutterOn(bridgeName, params)
    }

}
