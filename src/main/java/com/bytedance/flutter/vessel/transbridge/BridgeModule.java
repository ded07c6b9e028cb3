package com.bytedance.flutter.vessel.transbridge;

import com.bytedance.transbridgefluimpl.models.BridgeMethods;

/**
 * A vessel bridge module: registered under its module name ("App"), its @SubMethod methods answer
 * "App.getAppInfo" and so on.
 */
public abstract class BridgeModule extends BridgeMethods.ComposeMethod {
}
