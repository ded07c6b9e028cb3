package com.bytedance.transbridgefluimpl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.hooks.IBridgeHook;
import com.bytedance.transbridgefluimpl.models.BridgeMethods;
import com.bytedance.transbridgefluimpl.models.BridgeResult;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.functions.BiConsumer;

/**
 * The process-wide bridge registry: methods by name (a ComposeMethod registered as "Module" also
 * answers "Module.subMethod"), hooks by name, and per-view modules such as the page's bridge host.
 */
public final class Bridges {

    private static final Bridges INSTANCE = new Bridges();

    private final Map<String, IBridgeMethod> mMethods = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends IBridgeMethod>> mMethodClasses = new ConcurrentHashMap<>();
    private final Map<String, IBridgeHook> mHooks = new ConcurrentHashMap<>();
    /** Views are held weakly, so a destroyed page's modules go with it. */
    private final Map<View, Map<Class<?>, Object>> mModules = new WeakHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Bridges() {
    }

    public static Bridges getInstance() {
        return INSTANCE;
    }

    public void register(String name, IBridgeMethod method) {
        if (name == null || method == null) {
            return;
        }
        mMethodClasses.remove(name);
        mMethods.put(name, method);
    }

    /** Registers by class only; an instance is made on the first call. */
    public void register(String name, Class<? extends IBridgeMethod> methodClass) {
        if (name == null || methodClass == null) {
            return;
        }
        mMethods.remove(name);
        mMethodClasses.put(name, methodClass);
    }

    /** A module with its instance; a null instance falls back to registering the class. */
    public void register(String name, Class<? extends BridgeMethods.ComposeMethod> methodClass,
                         BridgeMethods.ComposeMethod method) {
        if (method != null) {
            register(name, method);
        } else {
            register(name, (Class<? extends IBridgeMethod>) methodClass);
        }
    }

    public void unregister(String name) {
        if (name != null) {
            mMethods.remove(name);
            mMethodClasses.remove(name);
        }
    }

    public void registerHooks(String name, IBridgeHook hook) {
        if (name != null && hook != null) {
            mHooks.put(name, hook);
        }
    }

    public void unregisterHooks(String name) {
        if (name != null) {
            mHooks.remove(name);
        }
    }

    private IBridgeMethod byName(String name) {
        IBridgeMethod method = mMethods.get(name);
        if (method == null) {
            Class<? extends IBridgeMethod> methodClass = mMethodClasses.get(name);
            if (methodClass != null) {
                try {
                    method = methodClass.newInstance();
                    mMethods.put(name, method);
                    mMethodClasses.remove(name);
                } catch (Throwable e) {
                    throw new IllegalStateException("Cannot create bridge method " + name, e);
                }
            }
        }
        return method;
    }

    /**
     * The method answering a name: the name itself, else the module registered under the part
     * before the last dot (then before the dot before that...) when it is a ComposeMethod.
     */
    public IBridgeMethod find(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        IBridgeMethod method = byName(name);
        if (method != null) {
            return method;
        }
        String prefix = name;
        int dot;
        while ((dot = prefix.lastIndexOf('.')) > 0) {
            prefix = prefix.substring(0, dot);
            IBridgeMethod module = byName(prefix);
            if (module instanceof BridgeMethods.ComposeMethod) {
                return module;
            }
        }
        return null;
    }

    /**
     * Runs one call and answers it through the context, on the main thread: a hook may answer
     * first; an unknown name answers not implemented (-2); an error from the method answers code 0.
     */
    public void call(final String method, JsonObject params, final IBridgeContext context) {
        final JsonObject args = params != null ? params : new JsonObject();
        IBridgeHook hook = method == null ? null : mHooks.get(method);
        if (hook != null && hook.onCall(method, args, context)) {
            return;
        }
        IBridgeMethod bridgeMethod;
        try {
            bridgeMethod = find(method);
        } catch (RuntimeException e) {
            deliver(context, BridgeResult.createErrorBridgeResult(e));
            return;
        }
        if (bridgeMethod == null) {
            deliver(context, BridgeResult.createNotImplementedBridgeResult(method));
            return;
        }
        try {
            bridgeMethod.call(context, method, args).subscribe(new BiConsumer<IBridgeResult, Throwable>() {
                @Override
                public void accept(IBridgeResult result, Throwable throwable) {
                    deliver(context, throwable != null ? BridgeResult.createErrorBridgeResult(throwable) : result);
                }
            });
        } catch (Throwable e) {
            deliver(context, BridgeResult.createErrorBridgeResult(e));
        }
    }

    private void deliver(final IBridgeContext context, final IBridgeResult result) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            context.callback(result);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    context.callback(result);
                }
            });
        }
    }

    // ---- per-view modules ----

    public void putModule(View view, Class<?> type, Object module) {
        synchronized (mModules) {
            Map<Class<?>, Object> byType = mModules.get(view);
            if (byType == null) {
                byType = new HashMap<>();
                mModules.put(view, byType);
            }
            byType.put(type, module);
        }
    }

    public void removeModule(View view, Class<?> type) {
        synchronized (mModules) {
            Map<Class<?>, Object> byType = mModules.get(view);
            if (byType != null) {
                byType.remove(type);
            }
        }
    }

    /** The view's module of that type when it is an instance of moduleClass, else null. */
    public <T> T getModule(View view, Class<?> type, Class<T> moduleClass) {
        if (view == null) {
            return null;
        }
        synchronized (mModules) {
            Map<Class<?>, Object> byType = mModules.get(view);
            Object module = byType == null ? null : byType.get(type);
            return moduleClass.isInstance(module) ? moduleClass.cast(module) : null;
        }
    }

    /** Every live view's module of that type that is an instance of moduleClass. */
    public <T> List<T> getModules(Class<?> type, Class<T> moduleClass) {
        List<T> result = new ArrayList<>();
        synchronized (mModules) {
            for (Map<Class<?>, Object> byType : mModules.values()) {
                Object module = byType.get(type);
                if (moduleClass.isInstance(module)) {
                    result.add(moduleClass.cast(module));
                }
            }
        }
        return result;
    }
}
