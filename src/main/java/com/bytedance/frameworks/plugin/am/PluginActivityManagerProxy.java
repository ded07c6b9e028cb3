/*
 * Each interface method fills a fresh Parcel with its arguments in a fixed order and hands it with
 * a numeric code to call, which sends it through the courier and returns the reply. The method
 * then reads the answer and recycles the reply. call recycles the data parcel in every case and
 * rethrows failures unchecked, so callers own only the reply. Select answers go through
 * readOptional, boolean queries read one int, and void calls discard the reply.
 */
package com.bytedance.frameworks.plugin.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Parcel;

import com.bytedance.frameworks.plugin.core.ICourier;

import java.util.List;

/**
 * Client end of the stub-slot manager: writes each call in the layout PluginActivityManagerNative
 * reads (codes 1-18) and sends it through the courier.
 */
public class PluginActivityManagerProxy implements IPluginActivityManager {
    /**
     * Transport to the manager's process; every call goes through it.
     */
    private final ICourier mCourier;

    public PluginActivityManagerProxy(ICourier courier) {
        mCourier = courier;
    }

    /**
     * Returns the reply, whose recycling passes to the caller; the finally block recycles data
     * whatever happens. readException rethrows an exception the remote side wrote into the reply
     * before any result is read. Checked failures from transact are wrapped in
     * IllegalStateException so the interface methods declare none; on any failure the reply is
     * recycled before the throw.
     */
    private Parcel call(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            mCourier.transact(code, data, reply);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } catch (Exception e) {
            reply.recycle();
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }

    /** A select answer carries the slot only when one was found. */
    private static <T> T readOptional(Parcel reply, Class<T> type) {
        // No data left in the reply means no slot was found, so null is returned without reading.
        // Otherwise the parcelable is read with the target type's class loader and cast. The reply
        // is recycled either way, so callers must not touch it afterwards.
        try {
            return reply.dataAvail() > 0 ? type.cast(reply.readParcelable(type.getClassLoader())) : null;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public ActivityInfo selectStubActivity(ActivityInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        // Only the component is sent; the answer for code 1 is the chosen stub, or nothing.
        Parcel reply = call(1, data);
        return readOptional(reply, ActivityInfo.class);
    }

    @Override
    public ActivityInfo selectStubReceiver(ActivityInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(2, data);
        return readOptional(reply, ActivityInfo.class);
    }

    @Override
    public ServiceInfo selectStubService(ServiceInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(3, data);
        return readOptional(reply, ServiceInfo.class);
    }

    @Override
    public ProviderInfo selectStubProvider(ProviderInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(4, data);
        return readOptional(reply, ProviderInfo.class);
    }

    @Override
    public void applicationCreated(ApplicationInfo info, String loaderAppName, int version, IApplicationThread thread) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeString(loaderAppName);
        data.writeInt(version);
        // Only the thread's binder is sent, null when no thread was given; this write order must
        // match what the reader of code 5 expects.
        data.writeStrongBinder(thread != null ? thread.asBinder() : null);
        Parcel reply = call(5, data);
        // No answer is expected, so the reply is recycled at once.
        reply.recycle();
    }

    @Override
    public void activityCreated(ActivityInfo info, ActivityInfo stubInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(stubInfo, 0);
        Parcel reply = call(6, data);
        reply.recycle();
    }

    @Override
    public void activtyOnNewIntent(ActivityInfo info, ActivityInfo stubInfo, Intent intent) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(stubInfo, 0);
        // The intent follows both infos; changing this order breaks the reader of code 7.
        data.writeParcelable(intent, 0);
        Parcel reply = call(7, data);
        reply.recycle();
    }

    @Override
    public void activityDestory(ActivityInfo info, ActivityInfo stubInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(stubInfo, 0);
        Parcel reply = call(8, data);
        reply.recycle();
    }

    @Override
    public void serviceCreated(ServiceInfo info, ServiceInfo realInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(realInfo, 0);
        Parcel reply = call(9, data);
        reply.recycle();
    }

    @Override
    public void serviceDestory(ServiceInfo info, ServiceInfo realInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(realInfo, 0);
        Parcel reply = call(10, data);
        reply.recycle();
    }

    @Override
    public void providerCreated(ProviderInfo info, ProviderInfo realInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(realInfo, 0);
        Parcel reply = call(11, data);
        reply.recycle();
    }

    @Override
    public void receiverFinished(ActivityInfo info, ActivityInfo stubInfo) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        data.writeParcelable(stubInfo, 0);
        Parcel reply = call(12, data);
        reply.recycle();
    }

    @Override
    public boolean isStubActivity(ActivityInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(13, data);
        try {
            // The answer is one int, nonzero meaning true; the reply is recycled even if reading
            // throws.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public boolean isStubService(ServiceInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(14, data);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public boolean isStubReceiver(ActivityInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(15, data);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public boolean isStubProvider(ProviderInfo info) {
        Parcel data = Parcel.obtain();
        data.writeParcelable(info, 0);
        Parcel reply = call(16, data);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void runInStubProcess(String loaderProcessName, String stubProcessName) {
        Parcel data = Parcel.obtain();
        // The loader name goes first and the stub process second; swapping them would pin the
        // wrong process.
        data.writeString(loaderProcessName);
        data.writeString(stubProcessName);
        Parcel reply = call(17, data);
        reply.recycle();
    }

    @Override
    public void shareStubProcess(List<String> loaderProcessNames) {
        Parcel data = Parcel.obtain();
        // The whole group is written as one list; the provider stores its own copy of what it
        // receives.
        data.writeStringList(loaderProcessNames);
        Parcel reply = call(18, data);
        reply.recycle();
    }
}
