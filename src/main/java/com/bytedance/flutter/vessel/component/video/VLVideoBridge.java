/*
 * Registers the video plugin by passing the Flutter registrar straight through.
 */
package com.bytedance.flutter.vessel.component.video;

import io.flutter.plugin.common.PluginRegistry;

public class VLVideoBridge {
  public static void registerWith(PluginRegistry.Registrar registrar) {
    VLVideoPlugin.registerWith(registrar);
  }
}
