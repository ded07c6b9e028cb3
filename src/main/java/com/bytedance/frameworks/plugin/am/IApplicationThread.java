package com.bytedance.frameworks.plugin.am;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A plugin process's handle, given to the stub-slot manager when its application is created, so
 * the manager can tell when that process dies (through the binder).
 */
public interface IApplicationThread extends IInterface {
    String DESCRIPTOR = "com.bytedance.frameworks.plugin.am.IApplicationThread";

    abstract class Stub extends Binder implements IApplicationThread {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationThread asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IApplicationThread) {
                return (IApplicationThread) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements IApplicationThread {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
