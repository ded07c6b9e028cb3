/* Stand-in for the Flutter engine (not the engine): FlutterActivityEvents, the activity callbacks a
 * Flutter host forwards to its delegate. */
package io.flutter.app;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;

public interface b_2 extends ComponentCallbacks2, PluginRegistry.ActivityResultListener,
        PluginRegistry.RequestPermissionsResultListener {
    void onCreate(Bundle savedInstanceState);

    void onNewIntent(Intent intent);

    void onPause();

    void onStart();

    void onResume();

    void onPostResume();

    void onDestroy();

    void onStop();

    boolean onBackPressed();

    void onUserLeaveHint();
}
