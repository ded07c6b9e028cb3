/*
 * The player that Dart video calls drive. A source setter picks what to play; play, pause, seek,
 * speed, volume, mute and resolution calls change it; two getters report time; and dispose ends
 * it.
 */
package com.bytedance.flutter.vessel.host.api.video;

import com.bytedance.flutter.vessel.component.video.VesselSeekCompletionListener;

/**
 * One video player behind one Flutter texture, made by IHostVideoService.createPlayerWithArgs.
 */
public interface IHostVideoPlayerService {
    void setNetworkUrl(String url);

    void setVideoId(String videoId);

    void setAssetName(String assetName);

    void setLocalSource(String path);

    boolean isSystemPlayer();

    void setLooping(boolean looping);

    void setVolume(double volume);

    void setSpeed(float speed);

    void play();

    void pause();

    /**
     * Completion is reported through the listener, not by a return value.
     */
    void seekTo(int location, VesselSeekCompletionListener listener);

    void playWithStartTime(int location);

    /** Milliseconds played so far. */
    long getWatchedDuration();

    /** Current position in milliseconds. */
    long getPosition();

    void dispose();

    void setIsMute(boolean mute);

    void configResolution(int resolution);

    void onActivityDestroyed();
}
