package com.bytedance.frameworks.plugin.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

/**
 * A ContentProvider that serves Binder-style calls: {@link CourierProxy} asks it once, through
 * {@code call("binder", ...)}, for its binder, and then transacts on that binder, so a data parcel
 * travels with the binders it holds. Each transaction runs {@link #onTransact}; an exception thrown
 * by the handler reaches the caller through the reply's exception header.
 */
public abstract class Courier extends ContentProvider {
    public static final String METHOD_BINDER = "binder";
    public static final String KEY_BINDER = "binder";

    private final Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            int start = reply.dataPosition();
            try {
                Courier.this.onTransact(code, data, reply);
            } catch (Exception e) {
                reply.setDataSize(start);
                reply.setDataPosition(start);
                try {
                    reply.writeException(e instanceof RuntimeException ? (RuntimeException) e
                            : new IllegalStateException(e.toString(), e));
                } catch (RuntimeException unsupported) {
                    reply.setDataSize(start);
                    reply.setDataPosition(start);
                    reply.writeException(new IllegalStateException(e.toString(), e));
                }
            }
            return true;
        }
    };

    protected abstract void onTransact(int code, Parcel data, Parcel reply) throws Exception;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_BINDER.equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle out = new Bundle();
        out.putBinder(KEY_BINDER, mBinder);
        return out;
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
