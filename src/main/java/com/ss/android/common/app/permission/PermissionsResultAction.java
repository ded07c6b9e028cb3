package com.ss.android.common.app.permission;

/**
 * Callback of {@link PermissionsManager#requestPermissionsIfNecessaryForResult}: onGranted once
 * every asked permission is granted, onDenied with the first permission the user refused.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
