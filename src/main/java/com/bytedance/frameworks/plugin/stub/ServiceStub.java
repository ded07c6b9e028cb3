package com.bytedance.frameworks.plugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Host services the stub-slot manager lends to plugin services, one per stub process. */
public class ServiceStub extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class P0 extends ServiceStub {
    }

    public static class P1 extends ServiceStub {
    }
}
