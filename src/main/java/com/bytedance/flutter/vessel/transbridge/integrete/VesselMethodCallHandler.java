/*
 * Fallback handler that answers every call with error code "-1000", a fixed message and no
 * details, whatever the method or arguments.
 */
package com.bytedance.flutter.vessel.transbridge.integrete;

import android.support.annotation.NonNull;

import com.bytedance.fluttermk.MethodCallMk;
import com.bytedance.fluttermk.MethodChannelMk;

import io.flutter.plugin.common.PluginRegistry;

public class VesselMethodCallHandler implements MethodChannelMk.MethodCallHandlerMk {

    private PluginRegistry.Registrar mRegistrar;

    public VesselMethodCallHandler(PluginRegistry.Registrar registrar) {
        this.mRegistrar = registrar;
    }

    @Override
    public void onMethodCall(@NonNull MethodCallMk call, @NonNull MethodChannelMk.ResultMk result) {
        result.error("-1000", "接口方法未找到", null);
    }
}
