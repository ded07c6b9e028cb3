/*
 * Lets callers register plugins on a view's registry before navigation.
 */
package com.bytedance.flutter.vessel.route.viewbuilder;

import io.flutter.plugin.common.PluginRegistry;

public interface PluginRegisterCallback {
    void onPluginRegister(PluginRegistry controller);
}
