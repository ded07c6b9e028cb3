/*
 * Process-wide event bus that calls the matching methods of registered objects on the main thread.
 * register scans an object's public methods for the Subscriber mark and stores one weakly held
 * Target per method. post sends the event to the main thread, and deliver calls each Target whose
 * parameter type accepts the event. All three share the mTargets list and lock on it.
 */
package com.ss.android.messagebus;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide event bus. {@link #register} finds the object's {@link Subscriber} methods;
 * {@link #post} calls every registered method whose parameter type accepts the event, on the main
 * thread (directly when posted from it). Subscribers are held weakly, so a view that is never
 * unregistered does not leak; registering twice keeps one entry.
 */
public final class MessageBus {
    private static final MessageBus sInstance = new MessageBus();

    /**
     * One subscriber method bound to its object. The object is held weakly, so a collected
     * subscriber simply stops receiving events.
     */
    private static final class Target {
        final WeakReference<Object> ref;
        final Method method;
        final Class<?> eventType;

        Target(Object subscriber, Method method) {
            this.ref = new WeakReference<>(subscriber);
            this.method = method;
            // Primitive parameters are boxed so isInstance works: a method taking int gets an
            // Integer(5) event, because Integer.class.isInstance(5) is true, while int.class would
            // never match.
            this.eventType = box(method.getParameterTypes()[0]);
        }
    }

    private final List<Target> mTargets = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private MessageBus() {
    }

    public static MessageBus getInstance() {
        return sInstance;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (mTargets) {
            // An object already present returns early, so registering twice does not add its
            // methods a second time.
            if (isRegisteredLocked(subscriber)) {
                return;
            }
            // getMethods lists only public methods, inherited ones included, so a non-public
            // annotated method is never found. Only one-parameter methods are kept.
            for (Method m : subscriber.getClass().getMethods()) {
                if (m.isAnnotationPresent(Subscriber.class) && m.getParameterTypes().length == 1) {
                    mTargets.add(new Target(subscriber, m));
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (mTargets) {
            // The loop walks backwards so that removing by index does not skip the next entry.
            // Entries whose object was already collected are pruned along the way.
            for (int i = mTargets.size() - 1; i >= 0; i--) {
                Object o = mTargets.get(i).ref.get();
                if (o == null || o == subscriber) {
                    mTargets.remove(i);
                }
            }
        }
    }

    public boolean isRegistered(Object subscriber) {
        synchronized (mTargets) {
            return isRegisteredLocked(subscriber);
        }
    }

    private boolean isRegisteredLocked(Object subscriber) {
        for (Target t : mTargets) {
            if (t.ref.get() == subscriber) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the event to the matching subscribers on the main thread. */
    public void post(final Object event) {
        if (event == null) {
            return;
        }
        // When posted from the main thread, delivery runs synchronously before post returns; from
        // any other thread it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private void deliver(Object event) {
        // Matches are copied under the lock and invoked outside it, so a subscriber may register
        // or unregister from inside its handler without disturbing the iteration.
        List<Target> matched = new ArrayList<>();
        synchronized (mTargets) {
            for (Target t : mTargets) {
                if (t.eventType.isInstance(event)) {
                    matched.add(t);
                }
            }
        }
        for (Target t : matched) {
            Object subscriber = t.ref.get();
            if (subscriber == null) {
                continue;
            }
            try {
                t.method.invoke(subscriber, event);
            } catch (InvocationTargetException e) {
                // The handler's RuntimeException is rethrown as it is, and a checked cause is
                // wrapped. Either one stops delivery to the remaining matches.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
