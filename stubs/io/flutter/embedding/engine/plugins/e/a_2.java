/* Stand-in for the Flutter engine (not the engine): ShimPluginRegistry (short name
 * plugins.e.a_2), the v1 plugin registry over a v2 engine. Its registrars give v1 plugins the
 * engine's messenger and textures, the activity the engine is attached to (none until then), and
 * keep the values plugins publish. A v2 engine has no v1 view: view() and h() are null. */
package io.flutter.embedding.engine.plugins.e;

import android.app.Activity;
import android.content.Context;
import android.view.View;


import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a_2 implements PluginRegistry {
    private final io.flutter.embedding.engine.a_2 flutterEngine;
    private final Map<String, Object> pluginMap = new LinkedHashMap<>();
    private final List<ViewDestroyListener> viewDestroyListeners = new ArrayList<>();

    public a_2(io.flutter.embedding.engine.a_2 flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    private io.flutter.embedding.engine.c surface() {
        return (io.flutter.embedding.engine.c) flutterEngine.getActivityControlSurface();
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (pluginMap.containsKey(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        pluginMap.put(pluginKey, null);
        return new ShimRegistrar(pluginKey);
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return pluginMap.containsKey(pluginKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T valuePublishedByPlugin(String pluginKey) {
        return (T) pluginMap.get(pluginKey);
    }

    /** The engine's views are gone; true when a plugin keeps the engine alive. */
    public boolean onViewDestroy() {
        boolean handled = false;
        for (ViewDestroyListener listener : new ArrayList<>(viewDestroyListeners)) {
            handled = listener.onViewDestroy(null) || handled;
        }
        return handled;
    }

    private final class ShimRegistrar implements Registrar {
        private final String pluginKey;

        ShimRegistrar(String pluginKey) {
            this.pluginKey = pluginKey;
        }

        @Override
        public Activity activity() {
            return surface().getActivity();
        }

        @Override
        public Context context() {
            return flutterEngine.getApplicationContext();
        }

        @Override
        public Context activeContext() {
            Activity activity = activity();
            return activity != null ? activity : flutterEngine.getApplicationContext();
        }

        @Override
        public BinaryMessenger messenger() {
            return flutterEngine.getDartExecutor();
        }

        @Override
        public io.flutter.view.h textures() {
            return flutterEngine.getRenderer();
        }

        @Override
        public FlutterView view() {
            return null;
        }

        @Override
        public View h() {
            return null;
        }

        @Override
        public Registrar publish(Object value) {
            pluginMap.put(pluginKey, value);
            return this;
        }

        @Override
        public Registrar addActivityResultListener(ActivityResultListener listener) {
            surface().addActivityResultListener(listener);
            return this;
        }

        @Override
        public Registrar addViewDestroyListener(ViewDestroyListener listener) {
            viewDestroyListeners.add(listener);
            return this;
        }

        @Override
        public String lookupKeyForAsset(String asset) {
            return FlutterMain.getLookupKeyForAsset(asset);
        }

        @Override
        public String lookupKeyForAsset(String asset, String packageName) {
            return FlutterMain.getLookupKeyForAsset(asset, packageName);
        }

        @Override
        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            surface().addRequestPermissionsResultListener(listener);
            return this;
        }

        @Override
        public Registrar addNewIntentListener(NewIntentListener listener) {
            surface().addOnNewIntentListener(listener);
            return this;
        }

        @Override
        public Registrar addUserLeaveHintListener(UserLeaveHintListener listener) {
            surface().addOnUserLeaveHintListener(listener);
            return this;
        }
    }
}
