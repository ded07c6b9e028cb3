package com.ss.android.common.app.permission;

/**
 * Activity-side permission callbacks: the host activity receives the system's answer to a
 * permission request and hands it on (the base activities pass it to {@link PermissionsManager}).
 */
public final class PermissionActivityCompat {
    private PermissionActivityCompat() {
    }

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
