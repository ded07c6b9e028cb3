/*
 * Serves ids from the device-params preferences and picks the file through AppLogConstants on each
 * access, so switching anonymous mode changes which ids are read. The two device-made ids are
 * created and stored the first time they are read. The server device id is only stored and read
 * back, and clearDidAndIid removes it from both register preference files.
 */
package com.ss.android.deviceregister;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.deviceregister.base.AppLogConstants;
import com.ss.android.deviceregister.core.cache.IDeviceRegisterParameter;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Device-made ids kept in the device-params preferences: openudid (16 random hex digits) and
 * clientudid (a UUID), made on first use; plus the last device id the server gave.
 */
public class DeviceParamsProvider implements IDeviceRegisterParameter {
    private final Context mContext;

    DeviceParamsProvider(Context context) {
        mContext = context;
    }

    /**
     * Looked up on every call rather than cached, so the file follows the current anonymous
     * setting.
     */
    private SharedPreferences sp() {
        return mContext.getSharedPreferences(AppLogConstants.getDeviceParamsSpName(), Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String getOpenUdid() {
        // Synchronized, so two first calls cannot make and store two different ids. apply updates
        // the in-memory preferences at once, so the next read sees the value.
        String id = sp().getString("openudid", null);
        if (id == null) {
            // 8 random bytes give 16 hex digits. The mask maps each signed byte to 0..255; for
            // example, -1 becomes 255 and prints as "ff".
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            id = sb.toString();
            sp().edit().putString("openudid", id).apply();
        }
        return id;
    }

    @Override
    public synchronized String getClientUdid() {
        String id = sp().getString("clientudid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp().edit().putString("clientudid", id).apply();
        }
        return id;
    }

    @Override
    public String getDeviceId() {
        // Gives an empty string, not null, until saveDeviceId has stored an id.
        return sp().getString("device_id", "");
    }

    public void saveDeviceId(String did) {
        sp().edit().putString("device_id", did).apply();
    }

    @Override
    public void clear(String key) {
        sp().edit().remove(key).apply();
    }

    /** Drops the server ids, here and in the register preferences. */
    public void clearDidAndIid(Context context, String reason) {
        // The reason is kept in the params file alongside the removed id.
        sp().edit().remove("device_id").putString("clear_reason", reason).apply();
        context.getSharedPreferences(AppLogConstants.getSPName(), Context.MODE_PRIVATE).edit()
                .remove("device_id").remove("install_id").apply();
    }

    public boolean isNewUserMode() {
        return sp().getBoolean("new_user_mode", false);
    }

    public void setNewUserMode(boolean on) {
        sp().edit().putBoolean("new_user_mode", on).apply();
    }
}
