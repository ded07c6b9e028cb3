package com.bytedance.transbridgefluimpl.hooks;

import com.bytedance.transbridge.core.IBridgeContext;
import com.google.gson.JsonObject;

/**
 * Runs before the bridge method registered under the same name. Returning true means the hook has
 * answered the call itself (through the context) and the method is not run.
 */
public interface IBridgeHook {
    boolean onCall(String method, JsonObject params, IBridgeContext context);
}
