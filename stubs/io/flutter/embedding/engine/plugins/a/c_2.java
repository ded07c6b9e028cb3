/* Stand-in for the Flutter engine (not the engine): ActivityPluginBinding (short name
 * plugins.a.c_2): the activity an engine is attached to, and its lifecycle wrapped in a
 * HiddenLifecycleReference. */
package io.flutter.embedding.engine.plugins.a;

import android.app.Activity;

public interface c_2 {
    Activity getActivity();

    Object getLifecycle();
}
