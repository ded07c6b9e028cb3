package com.unicom.xiaowo.inner.ipflow.listener;

import com.unicom.xiaowo.inner.ipflow.model.ListResult;

/** Answer of chkUser.do: the server's result code as a number and the decrypted result. */
public interface PhoneCheckListener {
    void onResult(int code, ListResult result);
}
