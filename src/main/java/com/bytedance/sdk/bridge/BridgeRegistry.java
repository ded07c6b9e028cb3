/*
 * Resolves a bridge method name to a registered module instance and runs the matching reflected
 * method against a JSON params object. Modules are kept in registration order and searched newest
 * first, and each resolved name is cached in sMethodInfos until a new registration clears the
 * cache. runBridgeMethod builds the argument array from the method's param infos. It uses convert
 * to turn each JSON value, or the text default, into the declared Java type, then turns the
 * outcome into a BridgeResult. checkRequiredParams reports a missing required param by name, but
 * runBridgeMethod does not call it itself.
 */
package com.bytedance.sdk.bridge;

import android.text.TextUtils;

import com.bytedance.sdk.bridge.annotation.BridgeAnnotationHelper;
import com.bytedance.sdk.bridge.annotation.SubscriberInfo;
import com.bytedance.sdk.bridge.model.BridgeInfo;
import com.bytedance.sdk.bridge.model.BridgeResult;
import com.bytedance.sdk.bridge.model.IBridgeContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The common (non-Flutter) bridge modules, the method-name index shared with the Flutter registry,
 * and how a bridge method is run: params are checked against the method's @BridgeParam list, then
 * bound by name and type.
 */
public final class BridgeRegistry {

    /** Bridge method name to the module class declaring it, filled from the indexes. */
    public static final Map<String, Class<?>> mModuleMap = new ConcurrentHashMap<>();

    /**
     * Registration order matters: lookups walk this list from the end, so the module registered
     * last wins when two declare the same method name, and the same instance may be added twice.
     */
    private static final List<Object> sModules = new CopyOnWriteArrayList<>();
    /**
     * Method name to resolved BridgeInfo; the whole map is emptied on each registration and pruned
     * entry by entry on unregistration.
     */
    private static final Map<String, BridgeInfo> sMethodInfos = new ConcurrentHashMap<>();

    private BridgeRegistry() {
    }

    public static void registerModule(Object module) {
        if (module != null) {
            sModules.add(module);
            // The new module may declare a name already cached for an older module; without
            // clearing, the older module would keep answering that name.
            sMethodInfos.clear();
        }
    }

    public static void unregisterModule(Object module) {
        sModules.remove(module);
        // Removing while iterating is allowed here because ConcurrentHashMap iterators are weakly
        // consistent and never throw ConcurrentModificationException; entries are matched by
        // instance identity, not equals.
        for (Map.Entry<String, BridgeInfo> entry : sMethodInfos.entrySet()) {
            if (entry.getValue().getSubscriber() == module) {
                sMethodInfos.remove(entry.getKey());
            }
        }
    }

    /** The newest common module declaring the method, or null. page is not used here. */
    public static BridgeInfo getBridgeMethodInfoByName(String method, Object page) {
        BridgeInfo cached = sMethodInfos.get(method);
        // An inactive cached entry is not returned; the scan below resolves the name again and
        // overwrites it.
        if (cached != null && cached.isActive()) {
            return cached;
        }
        // Example: modules A then B both declare "x"; the scan starts at index 1, so B answers and
        // is cached.
        for (int i = sModules.size() - 1; i >= 0; i--) {
            Object module = sModules.get(i);
            // Classes declaring no bridge methods give null and are skipped.
            SubscriberInfo info = BridgeAnnotationHelper.getSubscriberInfo(module.getClass());
            if (info == null) {
                continue;
            }
            for (BridgeMethodInfo methodInfo : info.getMethodInfos()) {
                if (TextUtils.equals(methodInfo.getBridgeMethodName(), method)) {
                    BridgeInfo bridgeInfo = new BridgeInfo(module, methodInfo);
                    sMethodInfos.put(method, bridgeInfo);
                    return bridgeInfo;
                }
            }
        }
        return null;
    }

    /** The name of the first required param that is absent or null, or null when all are there. */
    public static String checkRequiredParams(JSONObject params, List<BridgeParamInfo> paramInfos) {
        if (paramInfos == null) {
            return null;
        }
        for (BridgeParamInfo info : paramInfos) {
            // Only single named params can fail: context and all-params params are never checked.
            // isNull is true for both an absent key and a JSON null, and a null params object
            // makes the first required param the answer.
            if (info.getKind() == BridgeParamInfo.KIND_PARAM && info.isRequired()
                    && (params == null || params.isNull(info.getName()))) {
                return info.getName();
            }
        }
        return null;
    }

    /**
     * Runs the method with its params bound. A returned BridgeResult is the answer; a method with
     * no return value answers success; a failure (bad param type, thrown exception) answers an
     * error; any other return value gives null.
     */
    public static BridgeResult runBridgeMethod(BridgeInfo bridgeInfo, JSONObject params, IBridgeContext context) {
        BridgeMethodInfo methodInfo = bridgeInfo.getBirdgeMethodinfo();
        List<BridgeParamInfo> paramInfos = methodInfo.getParamInfos();
        // One argument per declared Java parameter, in order; BridgeAnnotationHelper rejects any
        // method with a parameter lacking an info, so every slot gets filled.
        Object[] args = new Object[paramInfos.size()];
        try {
            for (int i = 0; i < args.length; i++) {
                BridgeParamInfo info = paramInfos.get(i);
                switch (info.getKind()) {
                    case BridgeParamInfo.KIND_CONTEXT:
                        args[i] = context;
                        break;
                    case BridgeParamInfo.KIND_ALL_PARAMS:
                        // An all-params parameter never receives null; a missing params object
                        // becomes an empty one.
                        args[i] = params != null ? params : new JSONObject();
                        break;
                    default:
                        // A JSON null counts as missing, so the default applies to it as well.
                        Object raw = params == null || params.isNull(info.getName()) ? null : params.opt(info.getName());
                        // Example: an int param with defaultValue "5" and no value gives
                        // convert("5", int, true), then toNumber 5.0, then 5; an Integer param
                        // with the default "" gives null.
                        args[i] = convert(raw != null ? raw : info.getDefaultValue(), info.getType(), raw == null);
                        break;
                }
            }
            // Exceptions thrown by the bridge method arrive wrapped in InvocationTargetException;
            // an IllegalArgumentException from convert above, or from invoke on mismatched
            // arguments, is caught by the second handler.
            Object result = methodInfo.getMethod().invoke(bridgeInfo.getSubscriber(), args);
            if (result instanceof BridgeResult) {
                return (BridgeResult) result;
            }
            Class<?> returnType = methodInfo.getMethod().getReturnType();
            // Kotlin functions that return Unit report kotlin.Unit as their return type rather
            // than void, so both count as no return value.
            if (returnType == void.class || returnType.getName().equals("kotlin.Unit")) {
                return BridgeResult.createSuccessResult();
            }
            return null;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Uses the cause's message when there is one, else its toString, or the text "null"
            // when there is no cause.
            return BridgeResult.createErrorResult(cause != null && cause.getMessage() != null
                    ? cause.getMessage() : String.valueOf(cause));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            return BridgeResult.createErrorResult(String.valueOf(e.getMessage()));
        }
    }

    /** A param value (or, when isDefault, the default text) as the parameter's type. */
    static Object convert(Object value, Class<?> type, boolean isDefault) {
        // Only a default can be empty as text: a received "" is not empty and is converted like
        // any value.
        boolean empty = value == null || (isDefault && "".equals(value));
        if (type == String.class) {
            // A received value is always turned into text, for example the number 3 becomes "3".
            return empty && isDefault ? null : String.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            // Primitive parameters get zero when empty, since null cannot be passed for a
            // primitive; boxed ones get null. Non-empty values are truncated, so 2.9 gives 2.
            return empty ? (type == int.class ? 0 : null) : (Object) toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return empty ? (type == long.class ? 0L : null) : (Object) toNumber(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return empty ? (type == double.class ? 0d : null) : (Object) toNumber(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return empty ? (type == float.class ? 0f : null) : (Object) toNumber(value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (empty) {
                return type == boolean.class ? false : null;
            }
            // Text counts as true only when it reads "true" in any case; "1" gives false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value));
        }
        if (empty) {
            return null;
        }
        try {
            if (type == JSONObject.class) {
                // Both a JSON text default such as "{}" and a received string are parsed; text
                // that is not valid JSON ends as an IllegalArgumentException, which
                // runBridgeMethod answers with an error.
                return value instanceof JSONObject ? value : new JSONObject(String.valueOf(value));
            }
            if (type == JSONArray.class) {
                return value instanceof JSONArray ? value : new JSONArray(String.valueOf(value));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not JSON: " + value);
        }
        // Any other type is passed through only when the value already is an instance of it.
        if (type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("cannot pass " + value.getClass().getSimpleName() + " as " + type.getSimpleName());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Text is parsed as a double first, so "12" gives 12.0 before the caller narrows it.
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + value);
        }
    }
}
