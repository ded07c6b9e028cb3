/*
 * Deprecated service that refuses binding. When the push hook asks to control flares, it returns
 * START_NOT_STICKY so the system does not recreate it after killing it; otherwise it keeps the
 * default start mode.
 */
package com.ss.android.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ss.android.pushmanager.app.MessageAppHooks;
import com.ss.android.ug.bus.UgBusFramework;

@Deprecated()
public class SelfPushMessageHandler extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        if (UgBusFramework.getService(MessageAppHooks.PushHook.class).needControlFlares()) {
            return START_NOT_STICKY;
        }
        return result;
    }
}
