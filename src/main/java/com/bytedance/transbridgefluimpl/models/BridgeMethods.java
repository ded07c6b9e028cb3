/*
 * Turns a bridge call into an IBridgeResult in one of two ways. PublicMethod only fixes the
 * privilege to "public". ComposeMethod finds its public methods marked @SubMethod by reflection
 * and dispatches to the one named by the text after the last dot of the called name. A synchronous
 * sub-method returns a Single itself. An async one gets an extra callback that is bridged through
 * Calls.callToSingle, and its value is mapped to a JSON success result. Each instance builds its
 * sub-method table once, on first use, and every later call reuses it.
 */
package com.bytedance.transbridgefluimpl.models;

import com.bytedance.transbridge.core.IBridgeContext;
import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridge.core.IBridgeResult;
import com.bytedance.transbridgefluimpl.annotations.SubMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * The two kinds of bridge method: a single public method, and a module whose @SubMethod methods
 * answer "Module.subMethod".
 */
public final class BridgeMethods {

    /**
     * One shared Gson converts async sub-method values that are not already JSON trees.
     */
    private static final Gson GSON = new Gson();

    private BridgeMethods() {
    }

    /** One method open to every page. */
    public abstract static class PublicMethod implements IBridgeMethod {
        /**
         * Every subclass reports the "public" privilege unless it overrides this.
         */
        public String privilege() {
            return "public";
        }
    }

    /**
     * A module: the part of the called name after the last dot picks the @SubMethod of that name.
     * An unknown sub-method answers not implemented; an exception thrown by a sub-method becomes an
     * error result with its message.
     */
    public abstract static class ComposeMethod implements IBridgeMethod {

        /**
         * Maps a name to its method and stays null until subMethods() first builds it. Two
         * annotated overloads with one name keep only the one seen last in getMethods() order,
         * which the JVM does not fix.
         */
        private Map<String, Method> mSubMethods;

        private synchronized Map<String, Method> subMethods() {
            if (mSubMethods == null) {
                Map<String, Method> found = new HashMap<>();
                for (Method method : getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubMethod.class)) {
                        found.put(method.getName(), method);
                    }
                }
                mSubMethods = found;
            }
            return mSubMethods;
        }

        /**
         * Takes the bare sub-method name, not the dotted full name.
         */
        public boolean hasSubMethod(String name) {
            return subMethods().containsKey(name);
        }

        /**
         * Keeps the text after the last dot, so "Device.getInfo" gives "getInfo". A name without a
         * dot comes back whole, because lastIndexOf gives -1 and substring starts at 0. Null gives
         * the empty string, which matches no method.
         */
        public static String subMethodName(String method) {
            return method == null ? "" : method.substring(method.lastIndexOf('.') + 1);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Single<IBridgeResult> call(final IBridgeContext context, final String method, final JsonObject params) {
            final Method subMethod = subMethods().get(subMethodName(method));
            if (subMethod == null) {
                // An unknown name answers not-implemented with the full dotted name, as a value of
                // the Single rather than as an error.
                return Single.<IBridgeResult>just(BridgeResult.createNotImplementedBridgeResult(method));
            }
            try {
                // isAsync picks the signature. A sync sub-method takes (context, method, params)
                // and returns the Single. The cast checks only that the result is a Single, not
                // its element type.
                if (!subMethod.getAnnotation(SubMethod.class).isAsync()) {
                    Single<IBridgeResult> single = (Single<IBridgeResult>) subMethod.invoke(this, context, method, params);
                    // A null Single becomes an error result, so the caller is never handed null.
                    return single != null ? single
                            : BridgeResult.createSingleErrorBridgeResult("sub-method gave no result: " + method);
                }
                // invoke needs the module instance, not the anonymous enqueue object that "this"
                // means inside it.
                final ComposeMethod self = this;
                return Calls.callToSingle(new Calls.RAsyncAbleSimply<Object>() {
                    @Override
                    public void enqueue(Calls.RCallBack<Object> callBack) {
                        // An async sub-method takes the callback as a fifth argument and answers
                        // through it. Its own exception reaches onError unwrapped from
                        // InvocationTargetException.
                        try {
                            subMethod.invoke(self, context, method, params, callBack);
                        } catch (InvocationTargetException e) {
                            callBack.onError(e.getCause());
                        } catch (IllegalAccessException e) {
                            callBack.onError(e);
                        }
                    }
                }).map(new Function<Object, IBridgeResult>() {
                    @Override
                    public IBridgeResult apply(Object value) {
                        // A JsonElement passes as is; anything else goes through Gson.toJsonTree,
                        // so a Map {"a":1} becomes the JsonObject {"a":1}.
                        JsonElement json = value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
                        return BridgeResult.createSuccessBridgeResult(json);
                    }
                });
            } catch (InvocationTargetException e) {
                // The cause carries the sub-method's own exception and message, not the reflection
                // wrapper.
                return Single.<IBridgeResult>just(BridgeResult.createErrorBridgeResult(e.getCause()));
            } catch (IllegalAccessException e) {
                return Single.<IBridgeResult>just(BridgeResult.createErrorBridgeResult(e));
            }
        }
    }
}
