package com.ss.android.common.app.permission;

/**
 * Permission-request pieces of API 23. An activity that asks for permissions through its fragments
 * checks the request code before the request goes out; the support library's FragmentActivity
 * already provides that check with this signature.
 */
public final class ActivityCompatApi23 {
    private ActivityCompatApi23() {
    }

    public interface RequestPermissionsRequestCodeValidator {
        void validateRequestPermissionsRequestCode(int requestCode);
    }
}
