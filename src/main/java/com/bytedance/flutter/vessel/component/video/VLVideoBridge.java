package com.bytedance.flutter.vessel.component.video;

import io.flutter.plugin.a.m;

public class VLVideoBridge {
  /**
   * Entry point kept separate so callers register through this class; all work is in
   * VLVideoPlugin.
   */
  public static void registerWith(m.c_2 registrar) {
    VLVideoPlugin.registerWith(registrar);
  }
}
