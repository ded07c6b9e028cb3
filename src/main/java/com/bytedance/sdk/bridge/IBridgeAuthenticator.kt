/*
 * Contract deciding whether a target of type T may call a given bridge method.
 */
package com.bytedance.sdk.bridge

interface IBridgeAuthenticator<T> {
    fun auth(target: T, methodInfo: BridgeMethodInfo): Boolean
}
