package com.bytedance.frameworks.plugin.core;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.bytedance.frameworks.plugin.PluginApplication;

/** Sends calls to the {@link Courier} provider at a content uri, as transactions on the binder it hands over. */
public final class CourierProxy implements ICourier {
    private final Uri mUri;
    private ContentResolver mResolver;
    private IBinder mBinder;

    private CourierProxy(Uri uri) {
        mUri = uri;
    }

    /** A courier for the uri, or null for an empty one. */
    public static ICourier proxy(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        return new CourierProxy(Uri.parse(uri));
    }

    @Override
    public void transact(int code, Parcel data, Parcel reply) throws Exception {
        binder().transact(code, data, reply, 0);
    }

    /** The provider's binder, asked for once (again when its process has died, or for another app context). */
    private synchronized IBinder binder() {
        ContentResolver resolver = PluginApplication.getAppContext().getContentResolver();
        if (mBinder == null || !mBinder.isBinderAlive() || resolver != mResolver) {
            mResolver = resolver;
            Bundle out = resolver.call(mUri, Courier.METHOD_BINDER, null, null);
            mBinder = out == null ? null : out.getBinder(Courier.KEY_BINDER);
            if (mBinder == null) {
                throw new IllegalStateException("no answer from " + mUri);
            }
        }
        return mBinder;
    }
}
