/* Stand-in for the Flutter engine (not the engine): FlutterPlugin (short name plugins.a_2), a v2
 * plugin told when it joins and leaves an engine; b_2 is the FlutterPluginBinding. */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface a_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);

    class b_2 {
        private final Context applicationContext;
        private final io.flutter.embedding.engine.a_2 flutterEngine;

        public b_2(Context applicationContext, io.flutter.embedding.engine.a_2 flutterEngine) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public io.flutter.embedding.engine.a_2 getFlutterEngine() {
            return flutterEngine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return flutterEngine.getDartExecutor();
        }
    }
}
