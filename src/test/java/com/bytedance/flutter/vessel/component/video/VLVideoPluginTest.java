/*
 * Drives the video player channel with Dart-style calls against the app host. A create without a
 * type is rejected, and a network create returns a texture id. That id names the player's own
 * event channel and keys every later call. The event channel is listened to before play, so events
 * sent during play and seek show up in the captured outgoing messages, which are cleared first.
 */
package com.bytedance.flutter.vessel.component.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.DartCalls;
import io.flutter.plugin.common.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** "vessel/videoPlayer" against the app's plain player: create, play, seek, dispose, with events. */
@RunWith(RobolectricTestRunner.class)
public class VLVideoPluginTest {

    @Test
    public void createPlayAndDisposeAPlayer() throws Exception {
        DartCalls.appHost();
        // An empty argument map has no "type", so create answers with an error reply instead of
        // making a player.
        assertEquals("error params error type is null", DartCalls.call("vessel/videoPlayer", "create", "{}").toString());
        DartSide.Reply created = DartCalls.call("vessel/videoPlayer", "create",
                "{\"type\":\"network\",\"uri\":\"http://api.example/files/v.mp4\"}");
        // The reply value is a map; the id is read as a Number so any boxed numeric type fits, and
        // it is reused as text below.
        Number id = (Number) ((Map<?, ?>) created.value).get("textureId");
        String events = "flutter.io/videoPlayer/videoEvents" + id;
        // Clearing here leaves only messages sent after the listen for the check further down.
        DartSide.SENT.clear();
        assertEquals("success null", DartCalls.call(events, "listen", null).toString());
        String tid = "{\"textureId\":" + id;
        assertEquals("success", DartCalls.call("vessel/videoPlayer", "play", tid + "}").kind);
        assertEquals("success true", DartCalls.call("vessel/videoPlayer", "seekTo", tid + ",\"location\":1500}").toString());
        // After a seek to 1500 the reported position is at least 1500, and may be more once
        // playback has moved on.
        assertTrue(((Number) DartCalls.call("vessel/videoPlayer", "currentPlaybackTime", tid + "}").value).intValue() >= 1500);
        // Outgoing messages are recorded as "channel: event", so this finds an event sent on this
        // player's channel.
        assertTrue(DartSide.SENT.toString(), DartSide.SENT.toString().contains(events + ": event"));
        assertEquals("success null", DartCalls.call("vessel/videoPlayer", "dispose", tid + "}").toString());
        // a disposed player is gone: its calls do nothing
        assertEquals("success null", DartCalls.call("vessel/videoPlayer", "currentPlaybackTime", tid + "}").toString());
    }
}
