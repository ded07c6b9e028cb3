/*
 * Stand-in for the common library's ActivityStackManager: the open screens in the order they were
 * created, each under a key that survives re-creation (the activity saves it in its state), so a
 * re-created screen takes its old place's key instead of counting twice. Recorders are held weakly.
 */
package com.ss.android.common.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityStackManager {

    public interface StackRecorder {
        String getRecorderKey();
    }

    private static final Map<String, WeakReference<StackRecorder>> sStack = new LinkedHashMap<>();
    private static final AtomicInteger sSeq = new AtomicInteger();

    private ActivityStackManager() {
    }

    /** A key unique to this activity instance (class, creation time and a process-wide sequence number). */
    public static String buildKey(Activity activity) {
        return activity.getClass().getName() + "#" + System.currentTimeMillis() + "#" + sSeq.incrementAndGet();
    }

    /** Puts the recorder on top; an entry under the same key is replaced. */
    public static void addRecorder(StackRecorder recorder) {
        if (recorder == null || recorder.getRecorderKey() == null) {
            return;
        }
        synchronized (sStack) {
            sStack.remove(recorder.getRecorderKey());
            sStack.put(recorder.getRecorderKey(), new WeakReference<>(recorder));
        }
    }

    /** Removes the recorder, but not another instance that took over its key. */
    public static void removeRecorder(StackRecorder recorder) {
        if (recorder == null || recorder.getRecorderKey() == null) {
            return;
        }
        synchronized (sStack) {
            WeakReference<StackRecorder> ref = sStack.get(recorder.getRecorderKey());
            if (ref != null && (ref.get() == recorder || ref.get() == null)) {
                sStack.remove(recorder.getRecorderKey());
            }
        }
    }

    /** The live recorders, bottom of the stack first. */
    public static List<StackRecorder> getRecorders() {
        List<StackRecorder> list = new ArrayList<>();
        synchronized (sStack) {
            Iterator<WeakReference<StackRecorder>> it = sStack.values().iterator();
            while (it.hasNext()) {
                StackRecorder r = it.next().get();
                if (r == null) {
                    it.remove();
                } else {
                    list.add(r);
                }
            }
        }
        return list;
    }
}
