/*
 * Process-wide registry of Flutter engines. createFlutterEngine builds an engine, wraps it in a
 * plugin registry, runs plugin registration, calls the Dart executor and notifies listeners;
 * engines created with a view token are cached under that token. obtainFlutterEngine reuses a
 * cached engine, records which pages use it and cancels any pending destroy. onPageDestroyed
 * removes a page and, when none remain, destroys the engine now, after a delay, or never, as the
 * RouteDestroyConfig says. Delayed destroys go to a main-looper Handler under one token object per
 * view token, so they can be cancelled.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.flutter.vessel.route.AppLifecycleManager;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.bytedance.flutter.vessel.route.RouteDestroyConfig;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.a_2;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlutterEngineManager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, a_2> mFlutterEngines = new HashMap<>();
    /**
     * Keyed by engine instance for token and standalone engines alike; entries are removed only in
     * doDestroyEngine.
     */
    private final Map<a_2, PluginRegistry> mPluginRegistrys = new HashMap<>();
    /**
     * Pages that currently use each token's engine; an empty set starts the destroy path.
     */
    private final Map<String, Set<String>> mTokenToPageMap = new HashMap<>();
    /**
     * One fixed Object per view token, used as the Handler message token so obtainFlutterEngine
     * can cancel that token's pending destroy.
     */
    private final Map<String, Object> mTokens = new HashMap<>();
    private final List<RouteAppPlugin.IFlutterEngineListener> mIFlutterEngineListeners = new LinkedList<>();

    private FlutterEngineManager() {

    }

    public static FlutterEngineManager getInstance() {
        return Instance.sInstance;
    }

    /**
     * viewToken may be null for a standalone engine; such an engine is not cached, so only the
     * caller's reference reaches it.
     */
    public a_2 createFlutterEngine(Context context, String viewToken,
                                                String filePath,
                                                PluginRegisterCallback pluginRegisterCallback) {
        FlutterJNI flutterJNI = new FlutterJNI();
        a_2 flutterEngine = new a_2(context.getApplicationContext(),
                io.flutter.embedding.engine.b.a_2.getInstance(), flutterJNI);
        if (!TextUtils.isEmpty(viewToken)) {
            mFlutterEngines.put(viewToken, flutterEngine);
        }

        //wrapper pluginRegistry
        io.flutter.embedding.engine.plugins.e.a_2 pluginRegistry = new io.flutter.embedding.engine.plugins.e.a_2(
                flutterEngine);
        // The registry is stored before the callback runs, so getPluginRegistryOfEngine already
        // returns it during plugin registration.
        mPluginRegistrys.put(flutterEngine, pluginRegistry);
        if (pluginRegisterCallback != null) {
            pluginRegisterCallback.onPluginRegister(pluginRegistry);
        }
        // TrickLifecyclePlugin is added to every engine, after the caller's plugins.
        flutterEngine.getPlugins().add(new TrickLifecyclePlugin());
        // Hands the dill path to FlutterJNI.updateNative when that method exists.
        if (!TextUtils.isEmpty(filePath)) {
            // Errors from the lookup or the call are swallowed, so engine creation goes on without
            // the path.
            try {
                Method updateNative = FlutterJNI.class
                        .getMethod("updateNative", String.class);
                updateNative.invoke(flutterJNI, filePath);
            } catch (Throwable t) {
            }
        }
        // This executor call comes after plugin registration and after the dill path step.
        flutterEngine.getDartExecutor().a(io.flutter.embedding.engine.a.a_2.a_3.a());
        // For a standalone engine, listeners receive a null token.
        for (RouteAppPlugin.IFlutterEngineListener listener : mIFlutterEngineListeners) {
            listener.onFlutterEngineCreated(viewToken, flutterEngine, pluginRegistry);
        }
        return flutterEngine;
    }


    /**
     * Throws IllegalArgumentException for an empty token. Example: pages A and B obtain token T;
     * one engine is created, T's set becomes {A, B}, and each call cancels any pending destroy for
     * T.
     */
    public a_2 obtainFlutterEngine(Context context,
            String viewToken, String pageName, String filePath,
                                                PluginRegisterCallback pluginRegisterCallback) {
        if (TextUtils.isEmpty(viewToken)) {
            throw new IllegalArgumentException("viewToken不能为空");
        }
        a_2 flutterEngine = mFlutterEngines.get(viewToken);
        if (flutterEngine == null) {
            flutterEngine = createFlutterEngine(context, viewToken, filePath,
                    pluginRegisterCallback);
        }
        Set<String> tokenSet = mTokenToPageMap.get(viewToken);
        if (tokenSet == null) {
            tokenSet = new HashSet<>();
            mTokenToPageMap.put(viewToken, tokenSet);
        }
        // A page with an empty name gets the engine but is not tracked, so it does not keep the
        // engine alive.
        if (!TextUtils.isEmpty(pageName)) {
            tokenSet.add(pageName);
        }

        // Removes every callback and message posted with this token's object, which is the delayed
        // destroy that onPageDestroyed schedules.
        mHandler.removeCallbacksAndMessages(obtainToken(viewToken));
        return flutterEngine;
    }

    public PluginRegistry getPluginRegistryOfEngine(
            a_2 flutterEngine) {
        return mPluginRegistrys.get(flutterEngine);
    }

    /**
     * Does nothing for a token with no cached engine. Example: set {A}; A is destroyed, the set is
     * empty, and a retain time of 3000 ms posts the destroy task; if page B obtains the token
     * earlier, the task is cancelled, and a task that still runs sees {B} and keeps the engine.
     */
    void onPageDestroyed(String viewToken, String pageName) {
        a_2 flutterEngine = mFlutterEngines.get(viewToken);
        if (flutterEngine == null) {
            return;
        }
        Set<String> pageSet = mTokenToPageMap.get(viewToken);
        if (pageSet != null) {
            pageSet.remove(pageName);
        }

        if (pageSet != null && pageSet.isEmpty()) {
            RouteDestroyConfig config = null;
            RouteAppPlugin.IDestroyConfigProvider provider = RouteAppPlugin
                    .getDestroyConfigProvider();
            if (provider != null) {
                config = provider.getDestroyConfig(viewToken);
            }
            // DEFAULT_CONFIG applies when there is no provider or the provider returns null for
            // this token.
            if (config == null) {
                config = RouteDestroyConfig.DEFAULT_CONFIG;
            }
            long retainTime = config.getRetainTimeMillis();
            Runnable destroyEngineTask = new Runnable() {
                @Override
                public void run() {
                    //保留pageName, 当延时期间又有新页面创建，pageName将不为空
                    Set<String> pageSet = mTokenToPageMap.get(viewToken);
                    if (pageSet != null) {
                        if (pageSet.isEmpty()) {
                            destroyEngine(viewToken);
                        }
                    }
                }
            };
            // A negative retain time keeps the engine with no destroy scheduled; zero destroys it
            // synchronously; a positive value delays the destroy by that many milliseconds.
            if (retainTime < 0) {
                return;
            }
            if (retainTime == 0) {
                destroyEngineTask.run();
                return;
            }
            Message message = Message.obtain(mHandler, destroyEngineTask);
            // The token object rides in message.obj so that removeCallbacksAndMessages(token) in
            // obtainFlutterEngine matches this message.
            message.obj = obtainToken(viewToken);
            mHandler.sendMessageDelayed(message, retainTime);
        }
    }

    /**
     * Creates one Object per token on first use and returns that same instance afterwards; entries
     * are not removed.
     */
    private Object obtainToken(String viewToken) {
        Object token = null;
        if (mTokens.containsKey(viewToken)) {
            token = mTokens.get(viewToken);
        } else {
            token = new Object();
            mTokens.put(viewToken, token);
        }
        return token;
    }

    public a_2 getEngine(String viewToken) {
        return mFlutterEngines.get(viewToken);
    }

    public boolean hasEngine(String viewToken) {
        return mFlutterEngines.containsKey(viewToken);
    }

    /**
     * Used for standalone engines: nothing is removed from mFlutterEngines, and listeners get a
     * null token.
     */
    void destroyEngine(a_2 flutterEngine) {
        doDestroyEngine(flutterEngine, null);
    }

    /**
     * Removes the cache entry first, so a later obtainFlutterEngine for this token builds a new
     * engine.
     */
    private void destroyEngine(String viewToken) {
        a_2 flutterEngine = mFlutterEngines.remove(viewToken);
        if (flutterEngine != null) {
            doDestroyEngine(flutterEngine, viewToken);
        }
    }

    /**
     * Calls a() on the engine, drops its registry, unregisters that registry from
     * AppLifecycleManager and notifies listeners; the registry passed on is null if none was
     * recorded.
     */
    private void doDestroyEngine(a_2 flutterEngine, String viewToken) {
        flutterEngine.a();
        PluginRegistry flutterPluginRegistry = mPluginRegistrys.remove(flutterEngine);
        AppLifecycleManager.removeAppLifecycleListener(flutterPluginRegistry);
        for (RouteAppPlugin.IFlutterEngineListener listener : mIFlutterEngineListeners) {
            listener.onFlutterEngineDestroyed(viewToken, flutterEngine, flutterPluginRegistry);
        }
    }

    public void addFlutterEngineListener(RouteAppPlugin.IFlutterEngineListener engineListener) {
        mIFlutterEngineListeners.add(engineListener);
    }

    public void removeFlutterEngineListener(RouteAppPlugin.IFlutterEngineListener engineListener) {
        mIFlutterEngineListeners.remove(engineListener);
    }

    /**
     * Holder class: the single instance is created when getInstance first touches Instance.
     */
    private static class Instance {
        private static FlutterEngineManager sInstance = new FlutterEngineManager();
    }
}
