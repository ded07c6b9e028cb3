/* Stand-in for the Flutter engine (not the engine): the plugin registry of a Flutter host and the
 * Registrar it hands each plugin. PluginRegistry extends the short name m; Registrar extends m.c
 * and m.c_2 extends Registrar, so the plain and short names are one type. */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.a.m;
import io.flutter.view.FlutterView;

public interface PluginRegistry extends m {

    interface Registrar extends m.c {
        default Activity activity() {
            return a();
        }

        default Context context() {
            return b();
        }

        default Context activeContext() {
            return c();
        }

        default BinaryMessenger messenger() {
            return d();
        }

        default io.flutter.view.h textures() {
            return e();
        }

        default FlutterView view() {
            return g();
        }

        default String lookupKeyForAsset(String asset) {
            return a(asset);
        }

        default String lookupKeyForAsset(String asset, String packageName) {
            return a(asset, packageName);
        }

        default Registrar publish(Object value) {
            a(value);
            return this;
        }

        default Registrar addActivityResultListener(ActivityResultListener listener) {
            a((m.a_2) listener);
            return this;
        }

        default Registrar addViewDestroyListener(ViewDestroyListener listener) {
            a((m.f) listener);
            return this;
        }

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        Registrar addNewIntentListener(NewIntentListener listener);

        Registrar addUserLeaveHintListener(UserLeaveHintListener listener);
    }

    interface ActivityResultListener extends m.a_2 {
    }

    interface ViewDestroyListener extends m.f {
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
