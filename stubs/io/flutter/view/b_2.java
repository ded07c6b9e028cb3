/* Stand-in for the Flutter engine (not the engine): short name of FlutterMain. */
package io.flutter.view;

import android.content.Context;
import android.os.Handler;

public class b_2 extends FlutterMain {
    private b_2() {
    }

    /** startInitialization */
    public static void a(Context applicationContext) {
        startInitialization(applicationContext);
    }

    /** ensureInitializationComplete */
    public static void a(Context applicationContext, String[] args) {
        ensureInitializationComplete(applicationContext, args);
    }

    /** ensureInitializationCompleteAsync */
    public static void a(Context applicationContext, String[] args, Handler handler, Runnable callback) {
        ensureInitializationCompleteAsync(applicationContext, args, handler, callback);
    }

    /** findAppBundlePath */
    public static String b(Context applicationContext) {
        return findAppBundlePath(applicationContext);
    }
}
