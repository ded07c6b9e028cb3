/* Stand-in for the Flutter engine (not the engine): PlatformPlugin (short name
 * plugin.platform.b_2). Constructed for an activity, it answers the Dart side's platform calls on
 * the engine's platform channel: leaving the app finishes the activity; the clipboard is the
 * system clipboard. a() removes it from the channel. */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class b_2 {
    private final Activity activity;
    private final PlatformChannel platformChannel;
    private final PlatformChannel.PlatformMessageHandler handler = new PlatformChannel.PlatformMessageHandler() {
        @Override
        public void popSystemNavigator() {
            activity.finish();
        }

        @Override
        public CharSequence getClipboardData() {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return null;
            }
            return clip.getItemAt(0).coerceToText(activity);
        }

        @Override
        public void setClipboardData(String text) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("text label?", text));
            }
        }
    };

    public b_2(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        platformChannel.setPlatformMessageHandler(handler);
    }

    /** destroy */
    public void a() {
        if (platformChannel.getPlatformMessageHandler() == handler) {
            platformChannel.setPlatformMessageHandler(null);
        }
    }
}
