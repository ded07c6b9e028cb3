/* Stand-in for the Flutter engine (not the engine): the plugin registry of a Flutter host and the
 * Registrar it hands each plugin. */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.flutter.view.FlutterView;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    <T> T valuePublishedByPlugin(String pluginKey);

    interface Registrar {
        /** the activity */
        Activity activity();

        /** the application's context */
        Context context();

        /** the activity when there is one, else the application */
        Context activeContext();

        BinaryMessenger messenger();

        io.flutter.view.h textures();

        /** the FlutterView (v1) */
        FlutterView view();

        /** the FlutterView as a plain View */
        View h();

        String lookupKeyForAsset(String asset);

        String lookupKeyForAsset(String asset, String packageName);

        /** publish a value for valuePublishedByPlugin */
        Registrar publish(Object value);

        Registrar addActivityResultListener(ActivityResultListener listener);

        Registrar addViewDestroyListener(ViewDestroyListener listener);

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        Registrar addNewIntentListener(NewIntentListener listener);

        Registrar addUserLeaveHintListener(UserLeaveHintListener listener);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(io.flutter.view.c_2 view);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }

    interface UserLeaveHintListener {
        void onUserLeaveHint();
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
