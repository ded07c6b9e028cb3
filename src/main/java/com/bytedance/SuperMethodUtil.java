/*
 * Invokes a reflected method non-virtually from its declaring class, so that class's own body runs
 * on target even where target's class overrides it. The declaring class must be open to this
 * class's module for privateLookupIn; an access failure and any throwable from the call both come
 * back as InvocationTargetException.
 */
package com.bytedance;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a superclass method non-virtually: invoke(Activity.class.getDeclaredMethod("onStart"),
 * activity) runs Activity.onStart itself, skipping the overrides in between (FlutterActivity's),
 * as "super.super.onStart()" would.
 */
public final class SuperMethodUtil {

    private SuperMethodUtil() {
    }

    public static Object invoke(Method method, Object target, Object... args) throws InvocationTargetException {
        Class<?> declaring = method.getDeclaringClass();
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(declaring, MethodHandles.lookup());
            // With declaring as the special caller, the handle binds to exactly this method's
            // body; target is passed first as the receiver, followed by args.
            MethodHandle handle = lookup.unreflectSpecial(method, declaring);
            Object[] all = new Object[args.length + 1];
            all[0] = target;
            System.arraycopy(args, 0, all, 1, args.length);
            return handle.invokeWithArguments(all);
        } catch (IllegalAccessException e) {
            throw new InvocationTargetException(e, "cannot reach " + method);
        } catch (Throwable t) {
            throw new InvocationTargetException(t);
        }
    }
}
