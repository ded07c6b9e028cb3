/*
 * Builds, by reflection, the list of bridge methods each module class declares, with a parameter
 * description that runBridgeMethod uses to bind arguments, and caches it per class.
 * getSubscriberInfo scans the class's public methods for @BridgeMethod and has paramInfos describe
 * every parameter. The result is cached even when empty, so a class without bridge methods is
 * scanned once yet still reports null.
 */
package com.bytedance.sdk.bridge.annotation;

import com.bytedance.sdk.bridge.BridgeMethodInfo;
import com.bytedance.sdk.bridge.BridgeParamInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads @BridgeMethod, @BridgeParam and @BridgeContext from a module class (its public methods,
 * inherited ones included), once per class.
 */
public final class BridgeAnnotationHelper {

    /**
     * Two threads missing the cache at once may both scan the class; the later put replaces an
     * equal result.
     */
    private static final Map<Class<?>, SubscriberInfo> sCache = new ConcurrentHashMap<>();

    private BridgeAnnotationHelper() {
    }

    /** The class's bridge methods; null when it declares none. */
    public static SubscriberInfo getSubscriberInfo(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        SubscriberInfo cached = sCache.get(cls);
        if (cached != null) {
            // An empty cached entry gives null, matching what the first scan returned.
            return cached.getMethodInfos().isEmpty() ? null : cached;
        }
        List<BridgeMethodInfo> infos = new ArrayList<>();
        // getMethods yields public methods only, inherited ones included, in no order Java
        // guarantees.
        for (Method method : cls.getMethods()) {
            BridgeMethod annotation = method.getAnnotation(BridgeMethod.class);
            if (annotation == null) {
                continue;
            }
            infos.add(new BridgeMethodInfo(method, annotation.value(), annotation.privilege(), annotation.sync(),
                    paramInfos(method)));
        }
        SubscriberInfo info = new SubscriberInfo(cls, Collections.unmodifiableList(infos));
        sCache.put(cls, info);
        return infos.isEmpty() ? null : info;
    }

    private static List<BridgeParamInfo> paramInfos(Method method) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        List<BridgeParamInfo> params = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            BridgeParamInfo info = null;
            // When a parameter carries both annotations, the one listed later wins.
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof BridgeContext) {
                    info = new BridgeParamInfo(BridgeParamInfo.KIND_CONTEXT, null, types[i], false, null);
                } else if (annotation instanceof BridgeParam) {
                    BridgeParam param = (BridgeParam) annotation;
                    // The reserved name "__all_params__" binds the whole params object instead of
                    // one key.
                    int kind = BridgeParam.ALL_PARAMS.equals(param.value())
                            ? BridgeParamInfo.KIND_ALL_PARAMS : BridgeParamInfo.KIND_PARAM;
                    info = new BridgeParamInfo(kind, param.value(), types[i], param.required(), param.defaultValue());
                }
            }
            // The exception leaves getSubscriberInfo before anything is cached, so each later
            // lookup of the class scans again and throws again.
            if (info == null) {
                throw new IllegalArgumentException("parameter " + i + " of bridge method " + method.getName()
                        + " has neither @BridgeParam nor @BridgeContext");
            }
            params.add(info);
        }
        return params;
    }
}
