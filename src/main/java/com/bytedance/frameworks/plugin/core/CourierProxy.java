package com.bytedance.frameworks.plugin.core;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.bytedance.frameworks.plugin.PluginApplication;

/** Sends calls to the {@link Courier} provider at a content uri, through the content resolver. */
public final class CourierProxy implements ICourier {
    private final Uri mUri;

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
        Bundle extras = new Bundle();
        extras.putByteArray(Courier.KEY_DATA, data.marshall());
        Bundle out = PluginApplication.getAppContext().getContentResolver()
                .call(mUri, Courier.METHOD_TRANSACT, String.valueOf(code), extras);
        byte[] bytes = out == null ? null : out.getByteArray(Courier.KEY_REPLY);
        if (bytes == null) {
            throw new IllegalStateException("no answer from " + mUri);
        }
        reply.unmarshall(bytes, 0, bytes.length);
        reply.setDataPosition(0);
    }
}
