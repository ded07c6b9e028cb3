/* Stand-in for the Flutter engine (not the engine): engine start-up. Nothing is loaded; it records
 * that start-up ran and where the app bundle (flutter_assets) would live. */
package io.flutter.view;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class FlutterMain {
    private static volatile boolean initialized;
    private static volatile boolean complete;

    protected FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
        if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("startInitialization must be called on the main thread");
        }
        // Only sets a flag; Flutter's version also loads the engine library and starts extracting
        // resources.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!initialized) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        complete = true;
    }

    public static void ensureInitializationCompleteAsync(Context applicationContext, String[] args,
            Handler callbackHandler, Runnable callback) {
        // Completes synchronously on the calling thread with no main-thread check; Flutter's
        // version finishes initialization on a background thread before posting the callback.
        ensureInitializationComplete(applicationContext, args);
        if (callback != null) {
            callbackHandler.post(callback);
        }
    }

    public static boolean isComplete() {
        return complete;
    }

    public static String findAppBundlePath(Context applicationContext) {
        return new File(applicationContext.getApplicationInfo().dataDir, "app_flutter/flutter_assets").getPath();
    }

    public static String getLookupKeyForAsset(String asset) {
        return "flutter_assets" + File.separator + asset;
    }

    public static String getLookupKeyForAsset(String asset, String packageName) {
        return getLookupKeyForAsset("packages" + File.separator + packageName + File.separator + asset);
    }
}
