/*
 * Video service whose methods all do nothing: both preload methods are empty, and preProcess and
 * createPlayerWithArgs return null, so callers get no player and no processed URL.
 */
package com.bytedance.flutter.vessel.impl;

import android.content.Context;

import com.bytedance.flutter.vessel.host.api.video.IHostVideoPlayerService;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.view.h;

import java.util.List;

public class HostVideoImpl implements IHostVideoService {
    @Override
    public void preloadById(String videoId, boolean hardwareDecoder, int vodThreshold, int vodSize) {

    }

    @Override
    public String preProcess(List<String> urlList, String key) {
        return null;
    }

    @Override
    public IHostVideoPlayerService createPlayerWithArgs(Context context, EventChannel registrar, h.a_2 entry) {
        return null;
    }

    @Override
    public void cancelPreloadById(String videoId, boolean hardwareDecoder, int vodThreshold) {

    }
}
