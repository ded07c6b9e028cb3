/* Stand-in for the Flutter engine (not the engine): short name of PluginRegistry. m.c / m.c_2 are
 * the Registrar (m.c_2 extends PluginRegistry.Registrar, which extends m.c, so all three are one
 * type), m.a_2 the activity-result listener, m.f the view-destroy listener. */
package io.flutter.plugin.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public interface m {
    c_2 registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    <T> T valuePublishedByPlugin(String pluginKey);

    /** Registrar under its short method names. */
    interface c {
        /** activity */
        Activity a();

        /** context (the application's) */
        Context b();

        /** activeContext: the activity when there is one, else the application */
        Context c();

        /** messenger */
        BinaryMessenger d();

        /** textures */
        io.flutter.view.h e();

        /** the FlutterView (v1) */
        FlutterView g();

        /** the FlutterView as a plain View */
        View h();

        /** publish a value for valuePublishedByPlugin */
        c a(Object value);

        /** addActivityResultListener */
        c a(a_2 listener);

        /** addViewDestroyListener */
        c a(f listener);

        /** lookupKeyForAsset */
        String a(String asset);

        /** lookupKeyForAsset of a package */
        String a(String asset, String packageName);
    }

    interface c_2 extends PluginRegistry.Registrar {
    }

    /** ActivityResultListener */
    interface a_2 {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** ViewDestroyListener */
    interface f {
        boolean onViewDestroy(io.flutter.view.c_2 view);
    }
}
