package com.bytedance.frameworks.plugin.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Host receivers the stub-slot manager lends to plugin receivers, one per stub process. */
public class ReceiverStub extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static class P0 extends ReceiverStub {
    }

    public static class P1 extends ReceiverStub {
    }
}
