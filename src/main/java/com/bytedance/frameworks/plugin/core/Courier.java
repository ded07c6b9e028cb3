package com.bytedance.frameworks.plugin.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * A ContentProvider that serves Binder-style calls: {@link CourierProxy} sends the call code as the
 * argument and the marshalled data parcel in the extras of {@code call("transact", ...)}; the
 * provider runs {@link #onTransact} and sends the marshalled reply back. An exception thrown by the
 * handler reaches the caller through the reply's exception header.
 */
public abstract class Courier extends ContentProvider {
    public static final String METHOD_TRANSACT = "transact";
    public static final String KEY_DATA = "data";
    public static final String KEY_REPLY = "reply";

    protected abstract void onTransact(int code, Parcel data, Parcel reply) throws Exception;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_TRANSACT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            byte[] in = extras == null ? null : extras.getByteArray(KEY_DATA);
            if (in != null) {
                data.unmarshall(in, 0, in.length);
                data.setDataPosition(0);
            }
            try {
                onTransact(Integer.parseInt(arg), data, reply);
            } catch (Exception e) {
                reply.setDataSize(0);
                reply.setDataPosition(0);
                reply.writeException(e instanceof RuntimeException ? (RuntimeException) e
                        : new IllegalStateException(e.toString(), e));
            }
            Bundle out = new Bundle();
            out.putByteArray(KEY_REPLY, reply.marshall());
            return out;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
