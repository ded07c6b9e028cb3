/*
 * Keeps one process-wide list of actions waiting on runtime permissions.
 * requestPermissionsIfNecessaryForResult finds the permissions still missing and answers at once
 * when none are. Otherwise it records a Pending for the action and asks the system. The host
 * activity later passes the system's answer to notifyPermissionsChange, which removes each Pending
 * that is fully granted or hit a denial and then calls its action. Both methods are synchronized
 * on the single instance, so the list is only touched under that lock.
 */
package com.ss.android.common.app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permission requests with callbacks. A request asks the system only for the permissions
 * not held yet (request code {@link #REQUEST_CODE}); the host activity hands the system's answer
 * back through {@link #notifyPermissionsChange}, which settles every waiting action.
 */
public class PermissionsManager {

    /** Bits 8..15 are zero, as the host activities expect for codes they forward here. */
    public static final int REQUEST_CODE = 1;

    /**
     * Eager singleton, so every caller shares the same mPending.
     */
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /**
     * Actions still waiting for an answer, in request order; read and changed only inside the
     * synchronized methods.
     */
    private final List<Pending> mPending = new ArrayList<>();

    private PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null context or permission gives false without asking the system.
     */
    public boolean hasPermission(Context context, String permission) {
        return context != null && permission != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array gives true; the loop stops at the first permission not held.
     */
    public boolean hasAllPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        if (activity == null || permissions == null) {
            return;
        }
        // LinkedHashSet drops duplicate names and keeps the caller's order, so the system is asked
        // for each missing permission once.
        Set<String> missing = new LinkedHashSet<>();
        for (String p : permissions) {
            if (!hasPermission(activity, p)) {
                missing.add(p);
            }
        }
        // With nothing missing, the action is granted on the spot, no Pending is stored and no
        // system dialog appears.
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        // With a null action the request still goes out, but nothing waits for its answer.
        if (action != null) {
            mPending.add(new Pending(missing, action));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** The system's answer to a request, forwarded by the activity's onRequestPermissionsResult. */
    public synchronized void notifyPermissionsChange(Activity activity, String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) {
            return;
        }
        List<Runnable> calls = new ArrayList<>();
        Iterator<Pending> it = mPending.iterator();
        while (it.hasNext()) {
            final Pending pending = it.next();
            // Only indexes present in both arrays count. Permissions this Pending is not waiting
            // for are skipped, and a Pending whose permissions are absent from this answer stays
            // in the list.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                final String permission = permissions[i];
                if (!pending.waiting.contains(permission)) {
                    continue;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    pending.waiting.remove(permission);
                } else {
                    // The first refused permission this Pending waits on decides the outcome. For
                    // example, waiting {CAMERA, RECORD_AUDIO} with CAMERA granted and then
                    // RECORD_AUDIO denied gives onDenied(RECORD_AUDIO).
                    it.remove();
                    calls.add(new Runnable() {
                        @Override
                        public void run() {
                            pending.action.onDenied(permission);
                        }
                    });
                    // denied is set because clearing waiting leaves it empty, which would
                    // otherwise also queue onGranted below.
                    pending.waiting.clear();
                    pending.denied = true;
                    break;
                }
            }
            if (!pending.denied && pending.waiting.isEmpty()) {
                it.remove();
                calls.add(new Runnable() {
                    @Override
                    public void run() {
                        pending.action.onGranted();
                    }
                });
            }
        }
        // Callbacks run only after the iteration ends. A callback that starts a new request on
        // this thread (the lock is reentrant) then adds to mPending without breaking the iterator.
        for (Runnable r : calls) {
            r.run();
        }
    }

    private static final class Pending {
        final Set<String> waiting;
        final PermissionsResultAction action;
        boolean denied;

        Pending(Set<String> waiting, PermissionsResultAction action) {
            // Copies the set, so removals during notifyPermissionsChange do not touch the caller's
            // set.
            this.waiting = new LinkedHashSet<>(waiting);
            this.action = action;
        }
    }
}
