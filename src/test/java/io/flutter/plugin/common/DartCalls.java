package io.flutter.plugin.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.mpaas.utils.PrivacyUtils;
import com.draberen.mall.MainFlutterActivity;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.robolectric.Robolectric;

/** Test helper: a Flutter host with the app's plugins, and Dart-side calls that wait for the reply. */
public final class DartCalls {
    private DartCalls() {
    }

    public static FlutterActivity host() {
        FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        GeneratedPluginRegistrant.registerWith(activity);
        return activity;
    }

    /**
     * The app's own host as a user reaches it: consent given on the launcher screen (it runs the init
     * tasks), then MainFlutterActivity, which registers the plugins itself. Needs the app's application.
     */
    public static MainFlutterActivity appHost() {
        PrivacyUtils.setUserAgreed(true);
        return Robolectric.buildActivity(MainFlutterActivity.class).setup().get();
    }

    public static DartSide.Reply call(String channel, String method, String json) throws InterruptedException {
        DartSide.Reply reply = DartSide.invokeJson(channel, method, json);
        long end = System.currentTimeMillis() + 60000;
        while (!reply.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }
}
