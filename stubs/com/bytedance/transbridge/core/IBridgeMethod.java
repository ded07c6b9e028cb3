/*
 * Stand-in for the transbridge SDK's IBridgeMethod: a named bridge method answering one call.
 */
package com.bytedance.transbridge.core;

import com.google.gson.JsonObject;

import io.reactivex.Single;

public interface IBridgeMethod {

    Single<IBridgeResult> call(IBridgeContext context, String method, JsonObject params);
}
