/* Stand-in for the Flutter engine (not the engine): SplashScreen (short name android.i), shown over
 * a v2 FlutterView until its first frame. */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface i {
    View createSplashView(Context context, Bundle savedInstanceState);

    /** Removes the splash; calls onTransitionComplete when done. */
    void transitionToFlutter(Runnable onTransitionComplete);
}
