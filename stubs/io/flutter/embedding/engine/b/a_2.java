/* Stand-in for the Flutter engine (not the engine): FlutterLoader (short name b.a_2), start-up of
 * the v2 engine; it remembers the application and where its app bundle lives. */
package io.flutter.embedding.engine.b;

import android.content.Context;

import io.flutter.view.FlutterMain;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private Context appContext;

    public static a_2 getInstance() {
        return INSTANCE;
    }

    public void startInitialization(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            FlutterMain.startInitialization(appContext);
        }
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        startInitialization(context);
        FlutterMain.ensureInitializationComplete(appContext, args);
    }

    /** The flutter_assets folder; null before start-up. */
    public String findAppBundlePath() {
        return appContext == null ? null : FlutterMain.findAppBundlePath(appContext);
    }
}
