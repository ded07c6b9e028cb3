/*
 * Host contract used by the video plugin for url preprocessing, preloading and cancelling by video
 * id, and building players bound to an event channel and texture handle.
 */
package com.bytedance.flutter.vessel.host.api.video;

import android.content.Context;

import io.flutter.plugin.common.EventChannel;
import io.flutter.view.h;

import java.util.List;

public interface IHostVideoService {
  String preProcess(List<String> urls, String uri);

  void preloadById(String videoId, boolean isSystemPlayer, int resolution, int preloadSize);

  void cancelPreloadById(String videoId, boolean isSystemPlayer, int resolution);

  IHostVideoPlayerService createPlayerWithArgs(Context context, EventChannel eventChannel, h.a_2 handle);
}
