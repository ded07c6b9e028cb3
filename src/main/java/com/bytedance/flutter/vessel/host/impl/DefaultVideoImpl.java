/*
 * Implements IHostVideoService with a preload map and a new PlainPlayer for each texture. A player
 * keeps its clock as a mark, a position plus the uptime when it was taken, and mark() moves it
 * forward on every state change or query, so position is worked out when asked rather than by a
 * timer. Player state methods are synchronized on the player, and events go out through send.
 */
package com.bytedance.flutter.vessel.host.impl;

import android.content.Context;
import android.os.SystemClock;

import com.bytedance.flutter.vessel.component.video.VesselSeekCompletionListener;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoPlayerService;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.view.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain video service for hosts without a video engine: its players decode nothing but keep the
 * state a player has (source, playing, position advancing with time and speed, looping, volume,
 * mute, resolution, time watched) and report it on the texture's event channel ("initialized",
 * "playStateChanged", "seekCompleted", "sourceChanged"), as the Dart video player expects. Events
 * sent before Dart listens are kept and delivered on listen. Preloading only records the ids.
 */
public class DefaultVideoImpl implements IHostVideoService {

    private final Map<String, Integer> mPreloaded = new HashMap<>();

    @Override
    public String preProcess(List<String> urls, String uri) {
        // the first url that is given, else the uri
        if (urls != null) {
            // Null and empty entries are skipped, so [null, "", "b"] gives "b"; when none is
            // usable the uri is returned, even if it is null.
            for (String url : urls) {
                if (url != null && !url.isEmpty()) {
                    return url;
                }
            }
        }
        return uri;
    }

    @Override
    public synchronized void preloadById(String videoId, boolean isSystemPlayer, int resolution, int preloadSize) {
        // A null id is ignored; preloading the same id again keeps the latest size.
        if (videoId != null) {
            mPreloaded.put(videoId, preloadSize);
        }
    }

    @Override
    public synchronized void cancelPreloadById(String videoId, boolean isSystemPlayer, int resolution) {
        // Player kind and resolution are ignored, so one cancel removes the id whatever it was
        // preloaded with.
        mPreloaded.remove(videoId);
    }

    public synchronized boolean isPreloaded(String videoId) {
        return mPreloaded.containsKey(videoId);
    }

    @Override
    public IHostVideoPlayerService createPlayerWithArgs(Context context, EventChannel eventChannel, h.a_2 handle) {
        // Each call makes a new player that the service keeps no reference to, so the caller must
        // dispose it.
        return new PlainPlayer(eventChannel, handle);
    }

    /** One plain player; see the class comment. */
    static class PlainPlayer implements IHostVideoPlayerService {
        private final EventChannel mEventChannel;
        private final h.a_2 mHandle;
        private final List<Map<String, Object>> mPending = new ArrayList<>();
        private EventChannel.EventSink mSink;
        private String mSource;
        private boolean mPlaying;
        private boolean mLooping;
        private boolean mMute;
        private double mVolume = 1.0;
        private float mSpeed = 1f;
        private int mResolution = 2;
        private boolean mDisposed;
        /** Position (ms) at the last start/pause/seek, and the clock then. */
        private long mPositionAtMark;
        private long mMarkTime;
        private long mWatchedBeforeMark;

        PlainPlayer(EventChannel eventChannel, h.a_2 handle) {
            mEventChannel = eventChannel;
            mHandle = handle;
            // The handler is set in the constructor, so a listener that attaches at any later time
            // still receives every event queued since.
            eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    synchronized (PlainPlayer.this) {
                        mSink = events;
                        for (Map<String, Object> event : mPending) {
                            events.success(event);
                        }
                        mPending.clear();
                    }
                }

                @Override
                public void onCancel(Object arguments) {
                    synchronized (PlainPlayer.this) {
                        mSink = null;
                    }
                }
            });
        }

        private synchronized void send(String name, Object... keyValues) {
            // Once disposed, events are neither sent nor queued.
            if (mDisposed) {
                return;
            }
            Map<String, Object> event = new HashMap<>();
            event.put("event", name);
            // Arguments are key, value pairs and a trailing key without a value is dropped, so
            // send("x", "a", 1, "b") gives {event: x, a: 1}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                event.put((String) keyValues[i], keyValues[i + 1]);
            }
            if (mSink != null) {
                mSink.success(event);
            } else {
                mPending.add(event);
            }
        }

        private synchronized void setSource(String kind, String source) {
            // Pausing first settles the old source's played time and sends a stop event, so the
            // new source starts paused at position 0.
            pause();
            mSource = kind + ":" + source;
            mPositionAtMark = 0;
            mMarkTime = SystemClock.uptimeMillis();
            // Duration and size are always 0 because nothing is decoded.
            send("initialized", "source", mSource, "duration", 0, "width", 0, "height", 0,
                    "textureId", mHandle.b());
        }

        public synchronized String getSource() {
            return mSource;
        }

        public synchronized boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public void setNetworkUrl(String url) {
            setSource("network", url);
        }

        @Override
        public void setVideoId(String videoId) {
            setSource("videoId", videoId);
        }

        @Override
        public void setAssetName(String assetName) {
            setSource("asset", assetName);
        }

        @Override
        public void setLocalSource(String path) {
            setSource("file", path);
        }

        @Override
        public boolean isSystemPlayer() {
            return false;
        }

        @Override
        public synchronized void setLooping(boolean looping) {
            mLooping = looping;
        }

        public synchronized boolean isLooping() {
            return mLooping;
        }

        @Override
        public synchronized void setVolume(double volume) {
            // Clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            mVolume = Math.max(0.0, Math.min(1.0, volume));
        }

        public synchronized double getVolume() {
            // Mute is kept apart from the volume, so unmuting gives back the last volume.
            return mMute ? 0.0 : mVolume;
        }

        @Override
        public synchronized void setSpeed(float speed) {
            // Marking first charges the time already played at the old speed: 2s at speed 1 gives
            // 2000ms, and 1s more at speed 2 brings it to 4000ms.
            mark();
            mSpeed = speed;
        }

        /** Folds the time played since the last mark into the position. */
        private void mark() {
            long now = SystemClock.uptimeMillis();
            if (mPlaying) {
                long elapsed = now - mMarkTime;
                // Position grows by elapsed time times speed, so 1000ms at speed 1.5 adds 1500ms,
                // while watched time adds the raw 1000ms.
                mPositionAtMark += (long) (elapsed * mSpeed);
                mWatchedBeforeMark += elapsed;
            }
            // The mark time moves even while paused, so a later play counts only from that point.
            mMarkTime = now;
        }

        @Override
        public synchronized void play() {
            // Without a source there is nothing to play, and a repeated play sends no duplicate
            // event.
            if (mPlaying || mSource == null) {
                return;
            }
            mark();
            mPlaying = true;
            send("playStateChanged", "isPlaying", true);
        }

        @Override
        public synchronized void pause() {
            if (!mPlaying) {
                return;
            }
            mark();
            mPlaying = false;
            send("playStateChanged", "isPlaying", false);
        }

        @Override
        public synchronized void seekTo(int location, VesselSeekCompletionListener listener) {
            // Only a missing source or a negative position fails the seek; no upper bound is
            // checked.
            boolean ok = mSource != null && location >= 0;
            if (ok) {
                mark();
                // The playing state is left as it was, so a playing player carries on from the new
                // position.
                mPositionAtMark = location;
                send("seekCompleted", "position", location);
            }
            if (listener != null) {
                // The listener hears true after the event is sent, or false with no event at all.
                listener.onCompletion(ok);
            }
        }

        @Override
        public synchronized void playWithStartTime(int location) {
            // Seeking before play makes the play mark start at the new position; if the seek
            // fails, play still starts from the old position.
            seekTo(location, null);
            play();
        }

        @Override
        public synchronized long getWatchedDuration() {
            // Marking first includes the time played up to now, so reading twice while playing
            // gives growing values.
            mark();
            return mWatchedBeforeMark;
        }

        @Override
        public synchronized long getPosition() {
            mark();
            return mPositionAtMark;
        }

        @Override
        public synchronized void dispose() {
            if (mDisposed) {
                return;
            }
            // Stops and marks first so the final watched time is settled; "disposed" is sent
            // before mDisposed is set because send drops every event afterwards.
            mark();
            mPlaying = false;
            send("disposed");
            mDisposed = true;
            mEventChannel.setStreamHandler(null);
            mHandle.c();
        }

        public synchronized boolean isDisposed() {
            return mDisposed;
        }

        @Override
        public synchronized void setIsMute(boolean mute) {
            mMute = mute;
        }

        @Override
        public synchronized void configResolution(int resolution) {
            mResolution = resolution;
            // Unlike volume, speed and mute, a resolution change is reported to Dart.
            send("resolutionChanged", "resolution", resolution);
        }

        @Override
        public synchronized void onActivityDestroyed() {
            // Only pauses: the player and its source stay usable until dispose.
            pause();
        }
    }
}
