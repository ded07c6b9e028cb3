/*
 * Lazily builds a single DeviceParamsProvider and returns it for every context. The new-user
 * switches go through that same provider, and the account is held here and passed on to
 * NewUserModeUtil.
 */
package com.ss.android.deviceregister;

import android.accounts.Account;
import android.content.Context;

import com.ss.android.deviceregister.core.cache.IDeviceRegisterParameter;
import com.ss.android.deviceregister.newusermode.NewUserModeUtil;

/** Hands out the one parameter store of the process. */
public class DeviceRegisterParameterFactory {
    private static volatile DeviceParamsProvider sProvider;
    private static volatile Account sAccount;

    /**
     * Double-checked creation. Only the first caller's context is used, reduced to the application
     * context when one exists.
     */
    public static IDeviceRegisterParameter getProvider(Context context) {
        if (sProvider == null) {
            synchronized (DeviceRegisterParameterFactory.class) {
                if (sProvider == null) {
                    sProvider = new DeviceParamsProvider(context.getApplicationContext() != null
                            ? context.getApplicationContext() : context);
                }
            }
        }
        return sProvider;
    }

    /** The account where the new-user mark is also kept. */
    public static void setAccount(Context context, Account account) {
        // The context argument is not used.
        sAccount = account;
        NewUserModeUtil.setAccount(account);
    }

    public static Account getAccount() {
        return sAccount;
    }

    /**
     * The cast holds because getProvider only ever creates a DeviceParamsProvider.
     */
    public static void setNewUserMode(Context context, boolean newUserMode) {
        ((DeviceParamsProvider) getProvider(context)).setNewUserMode(newUserMode);
    }

    public static boolean isNewUserMode(Context context) {
        return ((DeviceParamsProvider) getProvider(context)).isNewUserMode();
    }
}
