package com.bytedance.frameworks.plugin.core;

import android.os.Parcel;

/** The sending end of a Courier: carries one call (code and data parcel) and fills the reply. */
public interface ICourier {
    void transact(int code, Parcel data, Parcel reply) throws Exception;
}
